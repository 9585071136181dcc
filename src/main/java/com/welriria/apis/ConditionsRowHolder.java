package com.welriria.apis;

import app.core.ConditionsManager;

/**
 * The conditions bulletin row: the feed's bulletin text as a web text cell.
 */
public final class ConditionsRowHolder extends BaseInfoViewHolder {

    public ConditionsRowHolder(ConditionsViewController controller) {
        super(controller, 1);
    }

    @Override
    public final void bind(IndexPath ip) {
        loadHtml(ConditionsManager.getInstance().bulletinHtml());
    }
}
