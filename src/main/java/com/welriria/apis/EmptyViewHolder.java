/*
 * A row holder that shows its given view unchanged; bind does nothing.
 */
package com.welriria.apis;

import android.view.View;

public final class EmptyViewHolder extends BaseRowHolder {

    public EmptyViewHolder(BaseListFragment controller, View view) {
        super(controller, view);
    }

    @Override
    public final void bind(IndexPath ip) {
    }
}
