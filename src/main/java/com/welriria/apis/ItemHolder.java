package com.welriria.apis;

import android.view.View;

/** The row holder base under the name some rows extend: the same base as {@link BaseRowHolder}. */
public abstract class ItemHolder extends BaseRowHolder {

    public ItemHolder(BaseListFragment adapter, View view) {
        super(adapter, view);
    }
}
