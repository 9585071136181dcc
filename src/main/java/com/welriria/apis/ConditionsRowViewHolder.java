/*
 * Fills a row with a title and two label/value pairs from ConditionsManager data. Mode 0 shows
 * temperature and wind for one area. Any other mode compares one snow entry between the first two
 * areas that have snow data. Both text sizes are read from the freshly inflated layout in the
 * constructor, and bind switches between them depending on whether a title is shown.
 */
package com.welriria.apis;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.core.ConditionsManager;
import model.JsonArray;
import model.ConfigDictionary;

import com.welriria.SNOWKING.R;

public final class ConditionsRowViewHolder extends BaseRowHolder {

    /**
     * Read once from the title view's original size so later setTextSize calls do not change it.
     */
    public final float smallTextSize;
    /**
     * Read once from the first label's original size.
     */
    public final float largeTextSize;

    public final TextView titleView;
    public final TextView[] labels = new TextView[2];
    public final TextView[] values = new TextView[2];
    /**
     * 0 selects the temperature layout; any other value selects the snow layout.
     */
    public final int mode;

	public ConditionsRowViewHolder(ConditionsViewController controller, int mode) {
		super(controller, controller.vInflater.inflate(
                R.layout.listrow_conditions_2_title, controller.recyclerView, false));
		View view = itemView;
        this.mode = mode;

        titleView = view.findViewById(R.id.title);

		labels[0] = view.findViewById(R.id.p1);
		values[0] = view.findViewById(R.id.v1);
		labels[1] = view.findViewById(R.id.p2);
		values[1] = view.findViewById(R.id.v2);

        smallTextSize = titleView.getTextSize();
        largeTextSize = labels[0].getTextSize();

        // Condition rows are display-only and never selectable.
        view.setEnabled(false);
    }

	@Override
	public final void bind(IndexPath ip) {
        // In mode 0, ip.row counts the areas whose temperature has a source, as the controller's
        // row count does; otherwise it indexes each area's "snow"
        // array.
        ConfigDictionary entry;
        JsonArray areas;
        String snow;
        switch (mode) {
            case 0:
                areas = ConditionsManager.getInstance().data.getArray("areas");
                entry = null;
                // The loop stops only right after the match that makes n equal ip.row. For areas
                // [A with source, B without, C with source] and ip.row 1, A makes n 0, B is
                // skipped, and C makes n 1, so entry is C. Because of this, the chosen entry
                // always has a temperature dictionary.
                for (int i = 0, n = -1; n < ip.row; i++) {
                    entry = areas.getDictionary(i);
                    if (entry.getDictionary("temperature") != null && entry.getDictionary("temperature").getString("sourceKey") != null) n++;
                }
                ConfigDictionary temperature = entry.getDictionary("temperature");
                ConfigDictionary wind = entry.getDictionary("wind");

                // count the areas which report a temperature
                int count = 0;
                // This count only checks that the "temperature" key exists, without requiring a
                // sourceKey.
                for(Object o: areas.items) {
                    if(((ConfigDictionary) o).map.containsKey("temperature")) count++;
                }

                // show the area name only when several areas report a temperature
                TextView titleView = this.titleView;
                TextView[] labels = this.labels;
                TextView[] values = this.values;
                if(count > 1) {
                    titleView.setVisibility(View.VISIBLE);
                    ConfigDictionary areaName = entry.getDictionary("areaName");
                    titleView.setText(areaName.getString("value"));
                    labels[0].setTextSize(TypedValue.COMPLEX_UNIT_PX, largeTextSize);
                    values[0].setTextSize(TypedValue.COMPLEX_UNIT_PX, largeTextSize);
                    labels[1].setTextSize(TypedValue.COMPLEX_UNIT_PX, largeTextSize);
                    values[1].setTextSize(TypedValue.COMPLEX_UNIT_PX, largeTextSize);
                } else {
                    titleView.setVisibility(View.GONE);
                    labels[0].setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
                    values[0].setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
                    labels[1].setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
                    values[1].setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
                }

                // Without wind, the temperature value moves alone into the right-hand value cell,
                // aligned right. The left value and second label are cleared.
                if(wind != null) {
                    labels[0].setText(temperature.getString("displayName"));
                    labels[1].setText(wind.getString("displayName"));
                    values[0].setText(ConditionsManager.getInstance().formatValue(temperature));
                    values[1].setText(ConditionsManager.getInstance().formatValue(wind));
                }
                else {
                    labels[0].setText(temperature.getString("displayName"));
                    labels[1].setText(null);
                    values[0].setText(null);
                    values[1].setGravity(Gravity.RIGHT);
                    values[1].setText(ConditionsManager.getInstance().formatValue(temperature));
                }
                break;

            default:
                ConfigDictionary snowEntry = null;
                ConfigDictionary topSnowEntry = null;
                String downtownDisplayName = null;
                String topDisplayName = null;
                areas = ConditionsManager.getInstance().data.getArray("areas");
                // the first two areas with snow values give the two columns
                for (Object o : areas.items) {
                    ConfigDictionary area = (ConfigDictionary) o;
                    JsonArray snowArray = area.getArray("snow");
                    // Each area must carry a "snow" array, and ip.row must be a valid index into
                    // the arrays of both chosen areas.
                    if(snowArray.items.size() > 0) {
                        if(snowEntry != null) {
                            topDisplayName = area.getDictionary("areaName").getString("value");
                            topSnowEntry = snowArray.getDictionary(ip.row);
                            break;
                        }
                        downtownDisplayName = area.getDictionary("areaName").getString("value");
                        snowEntry = snowArray.getDictionary(ip.row);
                    }
                }

                // With no second area that has snow, snow stays null and the single-column layout
                // below is used.
                if(topSnowEntry != null) {
                    snow = ConditionsManager.formatSnow(topSnowEntry.getString("value"));
                } else {
                    snow = null;
                }

                titleView = this.titleView;
                labels = this.labels;
                values = this.values;
                // With two areas, the first entry's displayName becomes the title. The two area
                // names label the columns, and the formatted values sit beneath them.
                if(snow != null && !snow.isEmpty()) {
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setText(snowEntry.getString("displayName"));
                    labels[0].setTextSize(TypedValue.COMPLEX_UNIT_PX, largeTextSize);
                    values[0].setTextSize(TypedValue.COMPLEX_UNIT_PX, largeTextSize);

                    labels[0].setText(downtownDisplayName);
                    labels[1].setText(topDisplayName);

                    values[0].setText(ConditionsManager.formatSnow(snowEntry.getString("value")));
                    values[1].setText(snow);
                } else {
                    // Single-column case: the first area's entry labels the row, and its formatted
                    // value goes into the right-hand cell.
                    titleView.setVisibility(View.GONE);
                    labels[0].setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
                    values[1].setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);

                    labels[0].setText(snowEntry.getString("displayName"));
                    labels[1].setText(null);
                    values[0].setText(null);
                    values[1].setGravity(Gravity.RIGHT);
                    values[1].setText(ConditionsManager.formatSnow(snowEntry.getString("value")));
                }
                break;
        }
	}
}
