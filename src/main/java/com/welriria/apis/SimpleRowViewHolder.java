/*
 * A plain RecyclerView holder with three public view fields. The constructor does not look them
 * up, so callers must assign them.
 */
package com.welriria.apis;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView.ViewHolder;

public final class SimpleRowViewHolder extends ViewHolder {
    public TextView primaryText;
    public TextView secondaryText;
    public ImageView imageView;

    public SimpleRowViewHolder(View itemView) {
        super(itemView);
    }
}
