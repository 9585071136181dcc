/*
 * Shows one lift's status from LiftStatus, chosen by the "liftID" setting, plus the resort-wide
 * open lift count. The constructor binds the views, applies fonts and value colours, registers for
 * lift update broadcasts and calls update(null) once. update looks the lift up again on each call,
 * so a lift that appears later is picked up then. A "statusOnly" setting replaces the count with a
 * status line.
 */
package com.welriria.cells;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.LiftStatus;
import app.core.ResortApp;
import model.NumberValue;
import model.ConfigDictionary;

import com.welriria.SNOWKING.R;

public class LiftsCell extends BaseCell {

    /**
     * Same key that update reads for a configured lift name override.
     */
    public static final String kHomeCellLiftName = "liftName";

    public LiftsCell(Context ctx, ConfigDictionary dictionary) {
        super(ctx, R.layout.cell_lifts, dictionary);

        filter.addAction(LiftStatus.liftsUpdatedAction);

        liftCount = (TextView)findViewById(R.id.liftCount);
        countCaption = (TextView)findViewById(R.id.countCaption);
        liftName = (TextView)findViewById(R.id.liftName);
        liftStatus = (TextView)findViewById(R.id.liftStatus);
        statusImage = (ImageView)findViewById(R.id.statusImage);

        statusImage.setImageResource(R.drawable.generic);

        this.setTitle();

        if (BaseCell.standardFace != null) {
            liftCount.setTypeface(BaseCell.standardFace);
            countCaption.setTypeface(BaseCell.standardFace);
            liftName.setTypeface(BaseCell.standardFace);
            liftStatus.setTypeface(BaseCell.standardFace);
        }

        countCaption.setTextColor(BaseCell.valueColor);
        liftCount.setTextColor(BaseCell.valueColor);
        liftStatus.setTextColor(BaseCell.valueColor);

        this.setImage();

        ResortApp.localBroadcaster.registerReceiver(receiver, filter);
        this.update(null);
    }

    public LiftsCell(Context context) {
        super(context);
    }

    public TextView liftCount, countCaption, liftName, liftStatus;
    private ImageView statusImage;

    @Override
    public void update(Intent intent) {
        // These defaults apply when the lift is not found: status 4 with the text "Unknown", and
        // the name, status and image views are hidden.
        int status = 4;
        String statusText = "Unknown";
        ConfigDictionary lift = LiftStatus.getInstance().findLift(dictionary.getString("liftID"));
        if (lift != null) {
            // The numeric status indexes both statusNames here and statusColors below, so it must
            // lie inside both arrays.
            status = (int)((NumberValue)lift.get("status")).value;
            statusText = LiftStatus.statusNames[status];
            liftName.setVisibility(View.VISIBLE);
            liftStatus.setVisibility(View.VISIBLE);
            statusImage.setVisibility(View.VISIBLE);
        } else {
            liftName.setVisibility(View.GONE);
            liftStatus.setVisibility(View.GONE);
            statusImage.setVisibility(View.GONE);
        }

        if (dictionary.getBoolean("statusOnly")) {
            // Status-only mode writes "Status:" in opaque white and shows the status text in the
            // caption, with no image.
            liftCount.setTextColor(0xFFFFFFFF);
            liftCount.setText("Status:");
            countCaption.setText(statusText);
            statusImage.setImageDrawable(null);
        } else {
            // A configured liftName wins; otherwise the lift's own name is used. With neither, the
            // name is set to null.
            String name = dictionary.getString("liftName");
            if (name == null && lift != null) {
                name = lift.getString("name");
            }
            liftName.setText(name);

            if (LiftStatus.openCount != null) {
                // For example, 7 open of 12 shows "7/12" with the caption "Open". With no open
                // count, all three texts are cleared.
                liftCount.setText(String.format("%d/%d", (int) LiftStatus.openCount.value, LiftStatus.getInstance().liftTotal));
                countCaption.setText("Open");
            } else {
                liftStatus.setText(null);
                liftCount.setText(null);
                countCaption.setText(null);
            }

            statusImage.setColorFilter(LiftStatus.statusColors[status]);
        }
    }

    @Override
    public void unregister() {
        ResortApp.localBroadcaster.unregisterReceiver(receiver);
    }
}
