/*
 * Drives a one-line info tile whose content depends on the integer "textID" setting. A value of 0
 * shows only the configured title, 1 shows a count of today's events, and 2 shows today's and the
 * season's tracking totals with a tinted icon. The constructor adds the broadcast actions each
 * mode depends on and registers the receiver. update(Intent) reruns the content method for modes 1
 * and 2 only, so a plain tile does not change after construction.
 */
package com.welriria.cells;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import app.core.ConfigUtils;
import app.core.EventsManager;
import app.core.LocationTracker;
import app.core.ResortApp;
import app.core.TrackLogManager;
import model.ConfigDictionary;

import com.welriria.SNOWKING.R;
import com.welriria.apis.SettingsFragment;

public class InfoCell extends BaseCell {
    public TextView leftLabel, rightLabel;

    String imageKey;
    private int textId;
    public static final int TEXTID_PLAIN = 0;
    public static final int TEXTID_EVENTS = 1;
    public static final int TEXTID_TRACKING = 2;

    public InfoCell(Context ctx, ConfigDictionary dictionary) {
        super(ctx, R.layout.cell_info, dictionary);

        leftLabel = (TextView)findViewById(R.id.leftLabel);
        rightLabel = (TextView)findViewById(R.id.rightLabel);
        // Reassigns the title field to this layout's center label.
        title = (TextView)findViewById(R.id.centerLabel);

        if (BaseCell.standardFace != null) {
            leftLabel.setTypeface(BaseCell.standardFace);
            rightLabel.setTypeface(BaseCell.standardFace);
        }

        // Values other than 0, 1 or 2 set no content and add no actions; only setImage runs.
        textId = dictionary.getInt("textID");

        if (textId == InfoCell.TEXTID_EVENTS) {
            this.filter.addAction(EventsManager.eventsUpdatedAction);
            this.setEventContent();
        } else {
            if (textId == InfoCell.TEXTID_PLAIN) {
                this.setTitle();
            } else if (textId == InfoCell.TEXTID_TRACKING) {
                this.setTrackContent();
                this.filter.addAction(TrackLogManager.SEASON_LOGS_UPDATED_ACTION);
                this.filter.addAction(LocationTracker.LOGGING_CHANGED_ACTION);
                this.filter.addAction(SettingsFragment.SETTINGS_CHANGED_ACTION);
            }
            this.setImage();
        }

        ResortApp.localBroadcaster.registerReceiver(receiver, filter);
    }

    public InfoCell(Context context) {
        super(context);
    }

    @Override
    public void unregister() {
        ResortApp.localBroadcaster.unregisterReceiver(receiver);
    }

    @Override
    public void update(Intent intent) {
        if (this.textId == InfoCell.TEXTID_EVENTS) {
            this.setEventContent();
        } else if (this.textId == InfoCell.TEXTID_TRACKING) {
            this.setTrackContent();
        }
    }

    public void setEventContent() {
        EventsManager mgr = EventsManager.getInstance();

        int numEvents = mgr.todayEvents.items.size();
        // Zero events keeps this placeholder; 1 gives "1 Event Today" and 3 gives "3 Events
        // Today".
        String strTitle = "Upcoming Events\u2026";
        if (numEvents != 0) {
            String format = (numEvents == 1) ? "%d Event Today" : "%d Events Today";
            strTitle = String.format(format, numEvents);
        }

        leftLabel.setText(strTitle);

        this.setImage();
    }

    public void setTrackContent() {
        int mode = LocationTracker.getInstance().trackingMode;
        // flag 4 marks active tracking
        if ((mode&4) != 0) {
            this.imageView.setColorFilter(Color.GREEN);
        } else {
            // When not tracking, keepIconColor clears the filter by passing 0; otherwise the
            // cell's tint colour is applied.
            this.imageView.setColorFilter(dictionary.getBoolean("keepIconColor") ? 0 : this.tintColor);
        }

        TrackLogManager mgr = TrackLogManager.INSTANCE;
        {
            ConfigDictionary todayLog = mgr.getTodayLog();
            boolean metric = ConfigUtils.metricUnits;
            // Metric units show distance, divided by 1000 before formatting, so a season distance
            // of 42500 is passed as 42.5. Otherwise vertical drop is shown through formatMeasure.
            // A missing today log counts as 0.
            if (metric) {
                float todayDist = todayLog != null ? todayLog.getFloat("logDistance") : 0;
                float seasonDist = mgr.seasonStats.totalDistance;
                leftLabel.setText("Today: "+ConfigUtils.formatDistance(todayDist/1e3f, true));
                rightLabel.setText("Season: "+ConfigUtils.formatDistance(seasonDist/1e3f, true));
            } else {
                float todayDist = todayLog != null ? todayLog.getFloat("logDrop") : 0;
                float seasonDist = mgr.seasonStats.totalDrop;
                leftLabel.setText("Today: "+ConfigUtils.formatMeasure(todayDist, true));
                rightLabel.setText("Season: "+ConfigUtils.formatMeasure(seasonDist, true));
            }
        }
    }
}
