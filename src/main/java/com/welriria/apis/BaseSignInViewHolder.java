/*
 * Fills a section header row from a config dictionary and, when collapsible is set, lets a tap
 * collapse or expand that section. bind writes the title, subtitle, two images, divider height,
 * background and tint, and skips each view the layout does not contain. onClick runs the base
 * click handling first. It then flips the section's flag in the fragment's collapsibleSections
 * array and reloads the section, but only when that handling recorded a new click time.
 */
package com.welriria.apis;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.ConfigUtils;
import app.core.ResortApp;

import com.welriria.SNOWKING.R;

import model.ConfigDictionary;

import java.util.HashMap;

public abstract class BaseSignInViewHolder extends BaseRowHolder {
    public final TextView titleView, subtitleView;
    public final ImageView imageView, imageView1;
    public final ImageView buttonView,  lineView;
    public boolean collapsible;

    public BaseSignInViewHolder(BaseListFragment adapter, int layoutId) {
        // Subclasses pass the header layout; views it lacks come back null from findViewById, and
        // the constructor and bind test for that before use.
        super(adapter, adapter.vInflater.inflate(layoutId, adapter.recyclerView, false));
        titleView = itemView.findViewById(R.id.headerTitle);
        subtitleView = itemView.findViewById(R.id.headerSubtitle);
        buttonView = itemView.findViewById(R.id.headerButton);
        imageView = itemView.findViewById(R.id.headerImage);
        imageView1 = itemView.findViewById(R.id.headerImage1);
        lineView = itemView.findViewById(R.id.topLine);
        if (buttonView != null)
            buttonView.setImageResource(R.drawable.carat);
    }

    @Override
    public void onClick(View v) {
        // The time is read before the base handling so that a changed value afterwards shows the
        // tap was accepted.
        long lastClick = BaseListFragment.getLastClickTime(adapter);
        super.onClick(v);
        if (!collapsible)
            return;
        // a tap the base handling ignored (within a second of the last one) toggles nothing either
        if (BaseListFragment.getLastClickTime(adapter) == lastClick)
            return;
        IndexPath ip = currentItem();
        // A holder that is not bound to any row has no index path, and nothing is toggled.
        if (ip == null)
            return;
        // toggle the collapsed state of the section and redraw it
        adapter.collapsibleSections[ip.section] ^= true;
        adapter.reloadSection(ip.section);
    }

    public final void bind(ConfigDictionary data) {
        HashMap<String, Object> dataMap = data.map;
        String title = data.optString("title");
        titleView.setText(title);
        if (lineView != null && dataMap.containsKey("lineHeight")) {
            ViewGroup.LayoutParams params = lineView.getLayoutParams();
            float scale = ResortApp.density;
            // lineHeight is given in density-independent units; adding 0.5 before the cast rounds
            // to the nearest pixel, e.g. 1.5 at density 2.0 gives 3.0 + 0.5, cast to 3 pixels.
            int lineHeight = (int)(data.getFloat("lineHeight") * scale + 0.5f);
            params.height = lineHeight;
            lineView.setLayoutParams(params);
        }
        if (subtitleView != null) {
            String subtitle = data.optString("subtitle");
            subtitleView.setText(subtitle);
        }
        if (imageView != null) {
            String imageName = data.optString("image");
            Drawable image = ResortApp.getDrawableByName(imageName);
            imageView.setImageDrawable(image);
        }
        if (imageView1 != null) {
            String imageName = data.optString("image1");
            Drawable image = ResortApp.getDrawableByName(imageName);
            imageView1.setImageDrawable(image);
        }
        // Background and tint are set only when their keys are present, so a recycled holder keeps
        // the colors it was last given.
        if (dataMap.containsKey("backgroundColor")) {
            int bgColor = ConfigUtils.parseColor(data.optString("backgroundColor"));
            itemView.setBackgroundColor(bgColor);
        }
        if (dataMap.containsKey("tintColor")) {
            int tintColor = ConfigUtils.parseColor(data.optString("tintColor"));
            // One tint colors the title, the subtitle and the disclosure arrow alike.
            titleView.setTextColor(tintColor);
            if (subtitleView != null)
                subtitleView.setTextColor(tintColor);
            if (buttonView != null)
                buttonView.setColorFilter(tintColor);
        }
    }
}
