package com.welriria.apis;

import android.widget.TextView;

import app.core.ConditionsManager;

/**
 * The conditions bulletin row: the feed's bulletin text as a web text cell; for the ticket list
 * (kind 1), the placeholder row of an empty list.
 */
public final class ConditionsRowHolder extends BaseInfoViewHolder {

    private final int kind;

    public ConditionsRowHolder(ConditionsViewController controller) {
        super(controller, 1);
        kind = 0;
    }

    /** The ticket list's placeholder row (kind 1): "No saved tickets", not tappable. */
    public ConditionsRowHolder(TicketListController controller, int kind) {
        super(controller, 0);
        this.kind = kind;
        ((TextView) labelView).setText("No saved tickets");
        setItemEnabled(false);
    }

    @Override
    public final void bind(IndexPath ip) {
        if (kind == 0) {
            loadHtml(ConditionsManager.getInstance().bulletinHtml());
        }
    }
}
