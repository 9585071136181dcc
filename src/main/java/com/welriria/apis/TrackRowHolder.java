/*
 * Draws the today card of the tracking list: a title, up to three stat prompts with values, a
 * background image, box styling taken from the row's dictionary, and a switch that starts or stops
 * location tracking. bind fills everything from the controller's row dictionary and ends by
 * syncing the switch through refreshSwitch. Switch changes go through onCheckedChanged, which asks
 * LocationTracker to change mode and then re-reads the real mode. updatingSwitch stops the
 * holder's own setChecked calls from feeding back in.
 */
package com.welriria.apis;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.welriria.SNOWKING.R;

import app.core.ConfigUtils;
import app.core.LocationTracker;
import app.core.ResortApp;
import app.core.TrackLogManager;
import model.ConfigDictionary;
import model.JsonArray;

public final class TrackRowHolder extends BaseRowHolder implements CompoundButton.OnCheckedChangeListener {
    /**
     * The row's stat entries; each is a dictionary holding a prompt and the data formatStatValue
     * reads.
     */
    public JsonArray keyList;
    public int tintColor;
    /**
     * True only while refreshSwitch sets the switch, so onCheckedChanged skips changes made by
     * code.
     */
    public boolean updatingSwitch;
    public final TrackViewController controller;
    public final TextView[] promptViews = new TextView[3];
    public final TextView[] valueViews = new TextView[3];
    public final TextView title;
    public final TextView banner;
    public final SwitchCompat switchButton;
    public final RelativeLayout stack1;
    public final RelativeLayout stack2;
    public final LinearLayout middleStack;
    public final LinearLayout bottomStack;
    public final ImageView backgroundImage;
    /** The card's root view, the holder's itemView. */
    public final View cellView;

    public TrackRowHolder(TrackViewController controller) {
        super(controller, controller.vInflater.inflate(R.layout.listrow_track_today, controller.recyclerView, false));
        this.controller = controller;
        this.cellView = this.itemView;
        this.title = (TextView) this.cellView.findViewById(R.id.title);
        View button = (ImageButton) this.cellView.findViewById(R.id.button);
        button.setTag("today");
        button.setOnClickListener(this);
        this.banner = (TextView) this.cellView.findViewById(R.id.banner);
        this.switchButton = (SwitchCompat) this.cellView.findViewById(R.id.switchButton);
        this.switchButton.setOnCheckedChangeListener(this);
        this.promptViews[0] = (TextView) this.cellView.findViewById(R.id.prompt0);
        this.promptViews[1] = (TextView) this.cellView.findViewById(R.id.prompt1);
        this.promptViews[2] = (TextView) this.cellView.findViewById(R.id.prompt2);
        this.valueViews[0] = (TextView) this.cellView.findViewById(R.id.value0);
        this.valueViews[1] = (TextView) this.cellView.findViewById(R.id.value1);
        this.valueViews[2] = (TextView) this.cellView.findViewById(R.id.value2);
        this.stack1 = (RelativeLayout) this.cellView.findViewById(R.id.stack1);
        this.stack2 = (RelativeLayout) this.cellView.findViewById(R.id.stack2);
        this.middleStack = (LinearLayout) this.cellView.findViewById(R.id.middleStack);
        this.bottomStack = (LinearLayout) this.cellView.findViewById(R.id.bottomStack);
        this.backgroundImage = (ImageView) this.cellView.findViewById(R.id.backgroundImage);
        // Every text view in the card starts in the tint color; bind later recolors only the
        // banner for each row.
        BaseRowHolder.setTextColorRecursive(this.cellView, ResortApp.instance.getColor(R.color.tintColor));
    }

    public final void refreshSwitch() {
        this.updatingSwitch = true;
        // The bit with value 4 in trackingMode decides whether the switch shows on.
        int on = (LocationTracker.getInstance().trackingMode & 4) != 0 ? 1 : 0;
        this.switchButton.setChecked(on != 0);
        String chooseText = this.switchButton.isChecked() ? "Stop Tracking" : "Start Tracking";
        this.banner.setText(chooseText);
        this.updatingSwitch = false;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!this.updatingSwitch) {
            int onFlag = (LocationTracker.getInstance().trackingMode & 4) != 0 ? 1 : 0;
            // The switch counts as on only if the user turned it on and checkNotificationsOnSwitch
            // returns true; otherwise newFlag is 0.
            int newFlag = (isChecked && TrackViewController.checkNotificationsOnSwitch(this.controller, this.switchButton)) ? 1 : 0;
            if (onFlag != newFlag) {
                // updateTracking is called only when the wanted state differs from the current
                // one, with 4 when newFlag is 1 and 20 when it is 0.
                LocationTracker.getInstance().updateTracking(newFlag != 0 ? 4 : 20);
            }
            // Resyncing from the real mode flips the switch back when tracking did not turn on,
            // and refreshes the banner text.
            refreshSwitch();
        }
    }

    @Override
    public final void bind(IndexPath sectionRow) {
        ConfigDictionary row = TrackViewController.getDictionaryForSectionRow(this.controller, sectionRow);
        this.keyList = (JsonArray) row.get("keys");
        // Both stacks are shown first, so a recycled row shows again what an earlier bind hid.
        this.stack1.setVisibility(View.VISIBLE);
        this.stack2.setVisibility(View.VISIBLE);
        // With three keys both stacks show, with two only stack1 shows, and with one or none
        // neither shows.
        if (this.keyList.items.size() < 3) {
            this.stack2.setVisibility(View.GONE);
        }
        if (this.keyList.items.size() < 2) {
            this.stack1.setVisibility(View.GONE);
        }
        boolean hideValues = row.getBoolean("hideValues");
        this.middleStack.setVisibility(hideValues ? View.GONE : View.VISIBLE);
        setItemEnabled(false);
        // The tint comes from boxTintColor when present, else from the app tint; only the banner
        // text uses it here.
        if (row.get("boxTintColor") != null) {
            this.tintColor = ConfigUtils.parseColor(row.getString("boxTintColor"));
        } else {
            this.tintColor = ResortApp.instance.getColor(R.color.tintColor);
        }
        String title = row.getString("title");
        this.title.setText(title);
        this.banner.setTextColor(this.tintColor);
        // Styles are chosen in priority order: a rounded bordered box, then an explicit box color,
        // then the theme color.
        if (row.getBoolean("boxRounded")) {
            this.bottomStack.setBackgroundResource(R.drawable.roundedbackground_bordered);
        } else if (row.get("boxBackgroundColor") != null) {
            this.bottomStack.setBackgroundColor(ConfigUtils.parseColor(row.getString("boxBackgroundColor")));
        } else {
            this.bottomStack.setBackgroundColor(ResortApp.instance.getColor(R.color.themeColor));
        }
        Drawable loadImage = ResortApp.getDrawableByName(row.getString("image"));
        this.backgroundImage.setImageDrawable(loadImage);
        // keys must hold at most three entries, since each index writes the matching prompt and
        // value view.
        int size = this.keyList.items.size();
        for (int i = 0; i < size; i++) {
            ConfigDictionary collect = (ConfigDictionary) this.keyList.get(i);
            this.promptViews[i].setText(collect.getString("prompt"));
            this.valueViews[i].setText(TrackLogManager.INSTANCE.formatStatValue(collect));
        }
        // Called last so the switch and banner match the current tracking mode every time the row
        // is bound.
        refreshSwitch();
    }
}
