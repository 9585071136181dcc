package com.welriria.cells;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.ConfigUtils;
import app.core.ResortApp;
import app.dispatch.BaseMainActivity;
import model.ConfigDictionary;

import com.welriria.SNOWKING.R;

/**
 * A home tile built from its cell dictionary. It lays its layout over a background image and under
 * a transparent button that takes the taps. Its receiver calls update() for the actions a cell adds
 * to filter, and resume() when the app comes to the foreground.
 */
public class BaseCell extends FrameLayout {
    /** Corner radius of a tile, in dp. */
    public static final float CORNER_RADIUS = 8;

    // Defaults for all tiles, set by HomeViewController from the Home configuration.
    public static BaseMainActivity pa;
    public static int foregroundColor, tileColor, valueColor;
    public static Typeface titleFace, standardFace, overlayFace;
    public static GradientDrawable defaultBackground;

    public ConfigDictionary dictionary;
    public View button;
    public TextView title, bottomTitle;
    public ImageView imageView, backgroundImageView;
    public int tintColor, textTintColor;

    public final IntentFilter filter = new IntentFilter(".appToForeground");
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (".appToForeground".equals(intent.getAction()))
                resume();
            else
                update(intent);
        }
    };

    public BaseCell(Context context) {
        super(context);
    }

    public BaseCell(Context ctx, int layoutId, ConfigDictionary dictionary) {
        super(ctx);
        this.dictionary = dictionary;
        String color = dictionary.getString("tintColor");
        tintColor = color != null ? ConfigUtils.parseColor(color) : foregroundColor;
        color = dictionary.getString("textTintColor");
        textTintColor = color != null ? ConfigUtils.parseColor(color) : tintColor;
        color = dictionary.getString("tileColor");
        if (color != null)
            setBackgroundColor(ConfigUtils.parseColor(color));
        else
            setBackground(defaultBackground.getConstantState().newDrawable());
        setOutlineProvider(new RoundOutlineProvider(this, CORNER_RADIUS));
        setClipToOutline(true);

        backgroundImageView = new ImageView(ctx);
        backgroundImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(backgroundImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LayoutInflater.from(ctx).inflate(layoutId, this, true);
        title = findViewById(R.id.title);
        bottomTitle = findViewById(R.id.bottomTitle);
        imageView = findViewById(R.id.image);

        // pressed tiles are lightened
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0x50FFFFFF));
        button = new View(ctx);
        button.setBackground(states);
        addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Makes the shared tile background from tileColor. */
    public static void setDefaultBackground() {
        defaultBackground = new GradientDrawable();
        defaultBackground.setColor(tileColor);
    }

    /**
     * Shows "shortName" in the title, or hides the title when "hideTitle" is set.
     */
    public TextView setTitle() {
        if (dictionary.getBoolean("hideTitle"))
            title.setVisibility(View.GONE);
        else
            formatTitle(title, "shortName");
        return title;
    }

    /**
     * Writes the dictionary's text under key into text, in the title font and text tint. Without
     * that key, a cell that names a page by "baseExplainText" gets the page's title.
     */
    public void formatTitle(TextView text, String key) {
        String value = dictionary.getString(key);
        if (value == null && dictionary.getString("baseExplainText") != null) {
            ConfigDictionary page = pa.findConfigByText(dictionary);
            value = page != null ? page.getString("fragmentTitle") : null;
        }
        text.setText(value);
        text.setTextColor(textTintColor);
        if (titleFace != null)
            text.setTypeface(titleFace);
    }

    /** Shows the drawable named by "image", tinted unless "keepIconColor" is set. */
    public void setImage() {
        imageView.setImageDrawable(ResortApp.getDrawableByName(dictionary.getString("image")));
        imageView.setVisibility(View.VISIBLE);
        if (!dictionary.getBoolean("keepIconColor"))
            imageView.setColorFilter(tintColor);
    }

    public void setBackgroundImage(String name) {
        backgroundImageView.setImageDrawable(ResortApp.getDrawableByName(name));
    }

    /** Refreshes the tile after one of its filter's actions; a null intent is the first fill. */
    public void update(Intent intent) {
    }

    /** Called when the app comes back to the foreground. */
    public void resume() {
    }

    /** Unregisters the receiver of a tile that registered it. */
    public void unregister() {
    }
}
