/*
 * Displays a background picture tile, either a fixed "image" or a "carousel" of image names
 * rotated at random. In carousel mode the button is disabled, the first image is chosen at once,
 * and checkAdvance runs again on resume, switching images at most once per minute. setTitle is
 * overridden to draw an optional overlay title over the picture.
 */
package com.welriria.cells;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.ConfigUtils;
import app.core.ResortApp;
import model.JsonArray;
import model.ConfigDictionary;

import com.welriria.SNOWKING.R;

import java.util.Random;

public class PictureCell extends BaseCell {
    TextView overlayTitle;

    public PictureCell(Context ctx, ConfigDictionary dictionary) {
        super(ctx, R.layout.cell_picture, dictionary);
        overlayTitle = (TextView)findViewById(R.id.overlayTitle);

        if (BaseCell.overlayFace != null) {
            overlayTitle.setTypeface(BaseCell.overlayFace);
        }

        // imageModeFit scales the whole image inside the view instead of using the layout's own
        // scale type.
        if (dictionary.getBoolean("imageModeFit")) {
            backgroundImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        carousel = (JsonArray)dictionary.get("carousel");
        if (carousel != null) {
            this.button.setEnabled(false);
            rand = new Random();
            this.checkAdvance();
            ResortApp.localBroadcaster.registerReceiver(receiver, filter);
        } else {
            this.setBackgroundImage(dictionary.getString("image"));
            setTitle();
        }
    }

    public PictureCell(Context context) {
        super(context);
    }

    @Override
    public TextView setTitle() {
        if (dictionary.getBoolean("overlayTitle")) {
            overlayTitle.setVisibility(View.VISIBLE);

            String title = dictionary.getString("shortName");
            if (title != null) {
                overlayTitle.setText(title);
            } else {
                // Without a shortName, the title comes from the fragmentTitle of the config that
                // findConfigByText matches, or is null.
                ConfigDictionary fragment = BaseCell.pa.findConfigByText(dictionary);
                title = fragment != null ? fragment.getString("fragmentTitle") : null;
                overlayTitle.setText(title);
            }
            if (dictionary.map.containsKey("smallSize")) {
                overlayTitle.setTextSize(dictionary.getFloat("smallSize"));
            }

            // A light text tint (luminance above 0.5) gets a translucent black shadow and a dark
            // one a translucent white shadow. The radius is half the text size, so 40 px text
            // gives 20.
            int clr = (ConfigUtils.luminance(this.textTintColor) > 0.5) ? 0xBB000000 : 0xBBFFFFFF;
            overlayTitle.setShadowLayer(overlayTitle.getTextSize()/2, 0,0, clr);
            return null;
        }

        return super.setTitle();
    }

    public void checkAdvance() {
        long current = System.currentTimeMillis();
        // A lastAdvance of 0 means no image has been shown yet. The carousel needs at least one
        // entry, as nextInt rejects a bound of 0, and a random pick can repeat the current image.
        if (lastAdvance == 0 || current - lastAdvance > 60*1000) {
            int index = rand.nextInt(carousel.items.size());

            this.setBackgroundImage(carousel.get(index).toString());

            lastAdvance = current;
        }
    }

    @Override
    public void resume() {
        this.checkAdvance();
    }

    @Override
    public void unregister() {
        ResortApp.localBroadcaster.unregisterReceiver(receiver);
    }

    JsonArray carousel;
    long lastAdvance;
    Random rand;
}
