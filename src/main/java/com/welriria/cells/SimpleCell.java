/*
 * Plain tile with a title and an optional icon; the constructor calls both overridden methods
 * once.
 */
package com.welriria.cells;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import model.ConfigDictionary;

import com.welriria.SNOWKING.R;

public class SimpleCell extends BaseCell {

    public SimpleCell(Context ctx, ConfigDictionary dictionary) {
        super(ctx, R.layout.cell_simple, dictionary);
        this.setTitle();
        this.setImage();
    }

    public SimpleCell(Context context) {
        super(context);
    }

    @Override
    public void setImage() {
        // Without an "image" setting, the icon view is removed from layout; otherwise the
        // inherited image setup runs.
        if (dictionary.getString("image") != null) {
            super.setImage();
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    @Override
    public TextView setTitle() {
        TextView text = null;
        // bottomTitle picks which of the two title views shows shortName and hides the other; the
        // chosen view is returned to callers.
        if (dictionary.getBoolean("bottomTitle")) {
            text = this.bottomTitle;
            this.title.setVisibility(View.GONE);
        } else {
            text = this.title;
            this.bottomTitle.setVisibility(View.GONE);
        }

        this.formatTitle(text, "shortName");

        return text;
    }
}
