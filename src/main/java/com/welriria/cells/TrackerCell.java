/*
 * Shows a tracking summary tile: a title that greets the signed-in user, an icon tinted by
 * tracking state, and up to three prompt/value pairs built from the "keys" setting and
 * TrackLogManager statistics. The layout-taking constructor binds the views, adds the tracking,
 * settings, sign-in and user-update actions, draws once through update(null) and then registers
 * the receiver. update refreshes the title only for a null intent or the two account-related
 * actions, while the icon and the stats are redrawn on every call.
 */
package com.welriria.cells;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.AccountManager;
import app.core.CloudApi;
import app.core.LocationTracker;
import app.core.ResortApp;
import app.core.TrackLogManager;
import model.JsonArray;
import model.ConfigDictionary;

import com.welriria.SNOWKING.R;
import com.welriria.apis.SettingsFragment;

public class TrackerCell extends BaseCell {

    public TrackerCell(Context ctx, ConfigDictionary dictionary) {
        // Uses the default tracker layout; the second constructor accepts another layout with the
        // same view IDs.
        this(ctx, R.layout.cell_tracker, dictionary);
    }

    TextView prompts[] = new TextView[3];
    TextView values[] = new TextView[3];
    JsonArray keys;
    RelativeLayout stack0, stack2;

    public TrackerCell(Context ctx, int layoutId, ConfigDictionary dictionary) {
        super(ctx, layoutId, dictionary);

        this.title = (TextView) findViewById(R.id.title);

        // swapDisplayValues exchanges the view roles: prompt text goes into the value0-2 views and
        // values into prompt0-2. The fonts below follow the role, not the view ID.
        if (dictionary.getBoolean("swapDisplayValues")) {
            prompts[0] = (TextView) findViewById(R.id.value0);
            prompts[1] = (TextView) findViewById(R.id.value1);
            prompts[2] = (TextView) findViewById(R.id.value2);

            values[0] = (TextView) findViewById(R.id.prompt0);
            values[1] = (TextView) findViewById(R.id.prompt1);
            values[2] = (TextView) findViewById(R.id.prompt2);
        } else {
            prompts[0] = (TextView) findViewById(R.id.prompt0);
            prompts[1] = (TextView) findViewById(R.id.prompt1);
            prompts[2] = (TextView) findViewById(R.id.prompt2);

            values[0] = (TextView) findViewById(R.id.value0);
            values[1] = (TextView) findViewById(R.id.value1);
            values[2] = (TextView) findViewById(R.id.value2);
        }

        // Kept for update; the "keys" array must be present, since update reads its size.
        keys = (JsonArray) dictionary.get("keys");

        stack0 = (RelativeLayout) findViewById(R.id.stack0);
        stack2 = (RelativeLayout) findViewById(R.id.stack2);

        if (titleFace != null) {
            prompts[0].setTypeface(titleFace);
            prompts[1].setTypeface(titleFace);
            prompts[2].setTypeface(titleFace);
        }
        if (standardFace != null) {
            values[0].setTypeface(standardFace);
            values[1].setTypeface(standardFace);
            values[2].setTypeface(standardFace);
        }

        this.filter.addAction(TrackLogManager.SEASON_LOGS_UPDATED_ACTION);
        this.filter.addAction(LocationTracker.LOGGING_CHANGED_ACTION);
        this.filter.addAction(SettingsFragment.SETTINGS_CHANGED_ACTION);
        this.filter.addAction(AccountManager.fireAuthChangedAction);
        this.filter.addAction(CloudApi.ACTION_LEAD_USER_UPDATED);

        this.setImage();
        this.setTitle();
        this.update(null);

        ResortApp.localBroadcaster.registerReceiver(receiver, filter);
    }

    @Override
    public void unregister() {
        ResortApp.localBroadcaster.unregisterReceiver(receiver);
    }

    @Override
    public void update(Intent intent) {
        if (intent == null
                || AccountManager.fireAuthChangedAction.equals(intent.getAction())
                || CloudApi.ACTION_LEAD_USER_UPDATED.equals(intent.getAction())) {
            CloudApi leadMgr = CloudApi.getInstance();
            // A known external user id shows "Welcome Back " plus the display name; otherwise the
            // title is the configured shortName.
            if (leadMgr.userExternalId != null) {
                String name = leadMgr.currentUserInfo.getString("display_name");
                this.title.setText("Welcome Back " + name);
            } else {
                this.title.setText(dictionary.getString("shortName"));
            }
        }

        // flag 4 marks active tracking
        boolean inProgress = (LocationTracker.getInstance().trackingMode & 4) != 0;
        if (inProgress) {
            this.imageView.setColorFilter(Color.GREEN);
        } else {
            this.imageView.setColorFilter(dictionary.getBoolean("keepIconColor") ? 0 : this.tintColor);
        }

        TrackLogManager mgr = TrackLogManager.INSTANCE;

        // With one key, num is 1, so pairs 1 and 2 keep whatever text they already had.
        int num = Math.min(keys.items.size(), prompts.length);
        // Key n fills prompt n and value n. The view arrays hold three entries each.
        // Keys past the third are not shown.
        for (int ii = 0; ii < num; ++ii) {
            ConfigDictionary descrip = (ConfigDictionary) keys.get(ii);
            prompts[ii].setText(descrip.getString("prompt"));

            // Each key's descriptor supplies both the prompt text and, through formatStatValue,
            // the statistic shown.
            values[ii].setText(mgr.formatStatValue(descrip));
        }
    }

    public TrackerCell(Context context) {
        super(context);
    }
}
