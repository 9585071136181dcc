/*
 * Shows up to four condition readings in fixed slots (left, center, right, bottom) plus an
 * optional image. The constructor binds the slots, registers for settings and conditions update
 * actions, and calls update(null) once. update writes each key's icon name followed by its
 * formatted value into the slot matching the key's position. It then picks the image from the
 * "image" setting or, failing that, from the current weather icon value.
 */
package com.welriria.cells;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.core.ConditionsManager;
import app.core.ResortApp;
import model.JsonArray;
import model.ConfigDictionary;

import com.welriria.SNOWKING.R;
import com.welriria.apis.SettingsFragment;

public class ConditionsCellC extends BaseCell {

    TextView value0, value1, value2, valueBottom;

    public ConditionsCellC(Context ctx, ConfigDictionary dictionary) {
        super(ctx, R.layout.cell_conditions_c, dictionary);

        filter.addAction(SettingsFragment.SETTINGS_CHANGED_ACTION);
        filter.addAction(ConditionsManager.conditionsUpdatedAction);

        value0 = (TextView)findViewById(R.id.leftLabel);
        value1 = (TextView)findViewById(R.id.centerLabel);
        value2 = (TextView)findViewById(R.id.rightLabel);
        valueBottom = (TextView)findViewById(R.id.bottomLabel);

        if (BaseCell.standardFace != null) {
            value0.setTypeface(BaseCell.standardFace);
            value1.setTypeface(BaseCell.standardFace);
            value2.setTypeface(BaseCell.standardFace);
            valueBottom.setTypeface(BaseCell.standardFace);
        }

        ResortApp.localBroadcaster.registerReceiver(receiver, filter);
        this.update(null);
    }

    public ConditionsCellC(Context context) {
        super(context);
    }

    @Override
    public void update(Intent intent) {
        ConditionsManager conditionsMgr = ConditionsManager.getInstance();
        JsonArray keys = (JsonArray)dictionary.get("keys");
        // ii counts every key, including ones whose value is null, so key n always maps to slot n.
        // Keys past the fourth advance ii but write nothing.
        int ii = 0;
        for (Object key : keys.items) {
            ConfigDictionary keyInfo = (ConfigDictionary) key;
            String valueText = conditionsMgr.formatValue(keyInfo);
            String iconName = ConditionsManager.cellIconName(keyInfo);
            // A null formatted value leaves that slot's previous text in place.
            if (valueText != null) {
                if (ii == 0) {
                    value0.setText(iconName + valueText);
                } else if (ii == 1) {
                    value1.setText(iconName + valueText);
                } else if (ii == 2) {
                    value2.setText(iconName + valueText);
                } else if (ii == 3) {
                    valueBottom.setText(iconName + valueText);
                }
            }
            ii += 1;
        }
        String imageName = dictionary.getString("image");
        if (imageName == null) {
            ConfigDictionary weatherHolder = conditionsMgr.displayValues.getDictionary("weatherIcon");
            if (weatherHolder != null) {
                imageName = weatherHolder.getString("value");
            }
        }
        // With no configured image and no weather icon, imageView is not touched and keeps
        // whatever visibility it already had.
        if (imageName != null) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(ResortApp.getDrawableByName(imageName));
        }
    }

    @Override
    public void unregister() {
        ResortApp.localBroadcaster.unregisterReceiver(receiver);
    }
}
