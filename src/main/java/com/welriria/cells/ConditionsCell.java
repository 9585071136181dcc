/*
 * Shows up to five condition readings as label/value rows, one row per entry of the configured
 * "keys" array. The constructor binds the five row pairs, hides rows that have no key, registers
 * for settings and conditions update actions, and fills the rows once by calling update(null).
 * Each row's text comes from ConditionsManager's formatting of that key.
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

public class ConditionsCell extends BaseCell {

    /**
     * Parallel arrays: labels[n] and values[n] form row n, which shows key n.
     */
    public TextView labels[] = new TextView[5];
    public TextView values[] = new TextView[5];

    public ConditionsCell(Context ctx, ConfigDictionary dictionary) {
        super(ctx, R.layout.cell_conditions, dictionary);

        filter.addAction(SettingsFragment.SETTINGS_CHANGED_ACTION);
        filter.addAction(ConditionsManager.conditionsUpdatedAction);

        labels[0] = (TextView)findViewById(R.id.leftLabel);
        values[0] = (TextView)findViewById(R.id.rightLabel);

        labels[1] = (TextView)findViewById(R.id.leftLabel1);
        values[1] = (TextView)findViewById(R.id.rightLabel1);

        labels[2] = (TextView)findViewById(R.id.leftLabel2);
        values[2] = (TextView)findViewById(R.id.rightLabel2);

        labels[3] = (TextView)findViewById(R.id.leftLabel3);
        values[3] = (TextView)findViewById(R.id.rightLabel3);

        labels[4] = (TextView)findViewById(R.id.leftLabel4);
        values[4] = (TextView)findViewById(R.id.rightLabel4);

        // The "keys" array is required here. For example, with three keys, rows 3 and 4 are set
        // GONE and only rows 0 to 2 get the font and value colour.
        JsonArray keys = (JsonArray)dictionary.get("keys");
        for (int ii = 0; ii < 5; ii++) {
            if (ii >= keys.items.size()) {
                labels[ii].setVisibility(View.GONE);
                values[ii].setVisibility(View.GONE);
            } else {
                if (BaseCell.standardFace != null) {
                    labels[ii].setTypeface(BaseCell.standardFace);
                    values[ii].setTypeface(BaseCell.standardFace);
                }
                values[ii].setTextColor(BaseCell.valueColor);
            }
        }

        this.setTitle();

        ResortApp.localBroadcaster.registerReceiver(receiver, filter);
        // Fills the rows at once rather than leaving them empty until update is next called.
        this.update(null);
    }

    public ConditionsCell(Context context) {
        super(context);
    }

    @Override
    public void update(Intent intent) {
        ConditionsManager conditionsMgr = ConditionsManager.getInstance();
        JsonArray keys = (JsonArray)dictionary.get("keys");
        // ii indexes the row arrays in step with the keys, so key n always lands in row n.
        // Keys past the five rows are not shown.
        int ii = 0;
        for (Object key : keys.items) {
            if (ii == labels.length) break;
            ConfigDictionary keyInfo = (ConfigDictionary) key;
            String labelText = conditionsMgr.formatValue(keyInfo);

            String iconName = ConditionsManager.cellIconName(keyInfo);
            String valueText = labelText;
            // A key with no icon puts its formatted text in the left label and blanks the right
            // one; with an icon name, the icon goes left and the text right. For example, no icon
            // and text "12 cm" gives left "12 cm" and an empty right label.
            if (iconName.length() == 0) {
                iconName = labelText;
                valueText = "";
            }
            labels[ii].setText(iconName);
            values[ii].setText(valueText);
            ii++;
        }
    }

    @Override
    public void unregister() {
        ResortApp.localBroadcaster.unregisterReceiver(receiver);
    }
}
