package com.welriria.apis;

import android.view.View;

/**
 * Click on a part of a row other than its buttons. Kind 3, a contact row's image: the row's
 * details, as its accessory does.
 */
public final class HolderClickListener implements View.OnClickListener {
    public final BaseRowHolder holder;
    public final int kind;

    public HolderClickListener(BaseRowHolder holder, int kind) {
        this.holder = holder;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        IndexPath path = holder.currentItem();
        if (kind == 3 && path != null) {
            holder.adapter.tappedAccessoryAt(path);
        }
    }
}
