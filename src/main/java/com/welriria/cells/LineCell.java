package com.welriria.cells;

import android.content.Context;
import android.view.View;

import app.core.ResortApp;
import model.ConfigDictionary;

/** A section header drawn as a line across the page ("lineHeader"). */
public class LineCell extends HeaderCell {
    public View line;
    public boolean isLine;

    public LineCell(Context ctx, int layoutId, ConfigDictionary dictionary) {
        super(ctx, layoutId, dictionary);
    }

    /** Sets the height the line takes, in dp; the line is centered in it. */
    public void setSize(int size) {
        setMinimumHeight(Math.round(size * ResortApp.density));
    }
}
