package com.welriria.apis;

import model.ConfigDictionary;

import com.welriria.SNOWKING.R;

/**
 * Section header row of a list whose sections may collapse: a tap on it opens or closes its
 * section (BaseSignInViewHolder). On the Tracks page it binds the section's "header" dictionary
 * (kind 1 heads the day logs, kind 0 the leaderboard and achievement sections), and a section
 * collapses when its "collapsible" flag is set. Elsewhere it shows titleForHeaderInSection and
 * follows the page's collapsible flag.
 */
public final class SectionHeaderHolder extends BaseSignInViewHolder {
    public final int kind;

    public SectionHeaderHolder(ContactViewController controller) {
        this(controller, 0);
    }

    public SectionHeaderHolder(BaseListFragment controller, int kind) {
        super(controller, R.layout.listheader_section);
        this.kind = kind;
    }

    @Override
    public void bind(IndexPath ip) {
        if (adapter instanceof TrackViewController) {
            ConfigDictionary section = TrackViewController.getDictionaryForSection((TrackViewController) adapter, ip.section);
            collapsible = section.getBoolean("collapsible");
            bind(section.getDictionary("header"));
        }
        else {
            collapsible = adapter.collapsible;
            titleView.setText(adapter.titleForHeaderInSection(ip.section));
        }
    }
}
