package com.welriria.apis;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import recycler.BaseViewHolder;

/**
 * The constructor looks up no views, so all three fields stay null until assigned.
 */
public final class SimpleRowViewHolder extends BaseViewHolder {
    public TextView primaryText;
    public TextView secondaryText;
    public ImageView imageView;

    public SimpleRowViewHolder(View itemView) {
        super(itemView);
    }
}
