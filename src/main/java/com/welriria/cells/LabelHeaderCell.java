package com.welriria.cells;

import android.content.Context;

import model.ConfigDictionary;

/** A section header with left, center and right texts and up to four images. */
public class LabelHeaderCell extends HeaderCell {
    public LabelHeaderCell(Context ctx, int layoutId, ConfigDictionary dictionary) {
        super(ctx, layoutId, dictionary);
    }
}
