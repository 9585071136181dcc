/*
 * Shows a banner image chosen by season and logging mode.
 */
package com.welriria.apis;

import android.widget.ImageView;

import app.core.ResortApp;
import app.core.ResortConfig;

public final class TrackBannerHolder extends BaseInfoViewHolder {
    public TrackBannerHolder(BaseListFragment controller, int resID) {
        super(controller, resID);
    }

    @Override
    public final void bind(IndexPath sectionRow) {
        String imageName;
        ResortConfig api = ResortApp.resortApi;
        // Summer with downhill logging shows track_banner_hike, summer without it shows
        // track_banner_bike, and any non-summer configuration shows track_banner.
        if (api.summer) {
            if (api.downhillLogging) {
                imageName = "track_banner_hike";
            } else {
                imageName = "track_banner_bike";
            }
        } else {
            imageName = "track_banner";
        }
        ((ImageView) this.cellView).setImageDrawable(ResortApp.getDrawableByName(imageName));
        setItemEnabled(false);
    }
}
