package com.welriria.apis;

import android.view.View;
import android.widget.ImageView;

import app.core.ResortApp;
import app.core.ResortConfig;

public final class TrackBannerHolder extends BaseInfoViewHolder {
    /** The banner image (cellView) under the name bind uses. */
    public final View contentView;

    public TrackBannerHolder(BaseListFragment controller, int resID) {
        super(controller, resID);
        this.contentView = this.cellView;
    }

    @Override
    public final void bind(IndexPath sectionRow) {
        String imageName;
        ResortConfig api = ResortApp.resortApi;
        // Summer shows the hike banner when downhillLogging is set and the bike banner otherwise.
        // Winter shows the plain banner.
        if (api.summer) {
            if (api.downhillLogging) {
                imageName = "track_banner_hike";
            } else {
                imageName = "track_banner_bike";
            }
        } else {
            imageName = "track_banner";
        }
        ((ImageView) this.contentView).setImageDrawable(ResortApp.getDrawableByName(imageName));
        // The banner row is never selectable.
        setItemEnabled(false);
    }
}
