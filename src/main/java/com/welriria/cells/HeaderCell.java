package com.welriria.cells;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import app.core.ConfigUtils;
import model.ConfigDictionary;

/**
 * A section header on the home page, built from the section's "header" dictionary. Its own
 * "tintColor" and "backgroundColor" win over the Home configuration's header defaults.
 */
public class HeaderCell extends FrameLayout {
    public static Typeface headerFace;
    public static int defaultTintColor, defaultBackgroundColor;

    public ConfigDictionary dictionary;
    public int tintColor;

    public HeaderCell(Context ctx, int layoutId, ConfigDictionary dictionary) {
        super(ctx);
        this.dictionary = dictionary;
        String color = dictionary.getString("tintColor");
        tintColor = color != null ? ConfigUtils.parseColor(color) : defaultTintColor;
        color = dictionary.getString("backgroundColor");
        setBackgroundColor(color != null ? ConfigUtils.parseColor(color) : defaultBackgroundColor);
        LayoutInflater.from(ctx).inflate(layoutId, this, true);
    }

    /** Without a color, headers take the tiles' tint. */
    public static void setDefaultTintColor(String color) {
        defaultTintColor = color != null ? ConfigUtils.parseColor(color) : BaseCell.foregroundColor;
    }

    /** Without a color, headers are transparent. */
    public static void setDefaultBackgroundColor(String color) {
        defaultBackgroundColor = color != null ? ConfigUtils.parseColor(color) : 0;
    }
}
