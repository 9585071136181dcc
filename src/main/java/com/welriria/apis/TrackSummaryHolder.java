/*
 * Binds one list row in either of two layouts, chosen by viewType. Type 0 is built from a
 * TrackViewController and fills up to four metric slots with season totals and best days from
 * TrackLogManager. Type 1 shows one forecast day from ConditionsManager. The view fields are typed
 * Object so they can hold four-element arrays for type 0 or single views for type 1, and bind
 * casts them by viewType.
 */
package com.welriria.apis;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.ConditionsManager;
import app.core.ConfigUtils;
import app.core.ResortApp;
import app.core.TrackLogManager;
import app.core.TrackStats;
import model.ConfigDictionary;
import model.JsonArray;

import com.welriria.SNOWKING.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class TrackSummaryHolder extends BaseRowHolder {
	public final int viewType;
	public Object controller;
	public TextView title;
	public Object metricNames;
	public Object bestDays;
	public Object metricValues;
	public Object bestValues;
	public Object pictures;

	/**
	 * This constructor sets only viewType. The view fields and controller must be filled with
	 * single views before bind runs, with controller being the max-temperature TextView.
	 */
	public TrackSummaryHolder(BaseListFragment controller, View itemView) {
		super(controller, itemView);
		this.viewType = 1;
	}

	public TrackSummaryHolder(TrackViewController controller) {
		super(controller, controller.vInflater.inflate(R.layout.listrow_track_summary, controller.recyclerView, false));
		this.viewType = 0;

		this.controller = controller;
		final View itemView = this.itemView;
		// Every slot array has four elements, matching picture0 to picture3 and the other numbered
		// ids in the layout.
		this.pictures = new ImageView[4];
		this.metricNames = new TextView[4];
		this.bestDays = new TextView[4];
		this.metricValues = new TextView[4];
		this.bestValues = new TextView[4];

		this.title = (TextView)itemView.findViewById(R.id.title);

		((ImageView[])this.pictures)[0] = (ImageView)itemView.findViewById(R.id.picture0);
		((ImageView[])this.pictures)[1] = (ImageView)itemView.findViewById(R.id.picture1);
		((ImageView[])this.pictures)[2] = (ImageView)itemView.findViewById(R.id.picture2);
		((ImageView[])this.pictures)[3] = (ImageView)itemView.findViewById(R.id.picture3);

		((TextView[])this.metricNames)[0] = (TextView)itemView.findViewById(R.id.metricName0);
		((TextView[])this.metricNames)[1] = (TextView)itemView.findViewById(R.id.metricName1);
		((TextView[])this.metricNames)[2] = (TextView)itemView.findViewById(R.id.metricName2);
		((TextView[])this.metricNames)[3] = (TextView)itemView.findViewById(R.id.metricName3);

		((TextView[])this.bestDays)[0] = (TextView)itemView.findViewById(R.id.bestDay0);
		((TextView[])this.bestDays)[1] = (TextView)itemView.findViewById(R.id.bestDay1);
		((TextView[])this.bestDays)[2] = (TextView)itemView.findViewById(R.id.bestDay2);
		((TextView[])this.bestDays)[3] = (TextView)itemView.findViewById(R.id.bestDay3);

		((TextView[])this.metricValues)[0] = (TextView)itemView.findViewById(R.id.metricValue0);
		((TextView[])this.metricValues)[1] = (TextView)itemView.findViewById(R.id.metricValue1);
		((TextView[])this.metricValues)[2] = (TextView)itemView.findViewById(R.id.metricValue2);
		((TextView[])this.metricValues)[3] = (TextView)itemView.findViewById(R.id.metricValue3);

		((TextView[])this.bestValues)[0] = (TextView)itemView.findViewById(R.id.bestValue0);
		((TextView[])this.bestValues)[1] = (TextView)itemView.findViewById(R.id.bestValue1);
		((TextView[])this.bestValues)[2] = (TextView)itemView.findViewById(R.id.bestValue2);
		((TextView[])this.bestValues)[3] = (TextView)itemView.findViewById(R.id.bestValue3);

		// The item view is disabled, so a click on it is not performed.
		itemView.setEnabled(false);
	}

	@Override
	public void bind(IndexPath indexPath) {
		switch (viewType) {
		case 0: { // track
			TextView[] metricNames = (TextView[])this.metricNames;
			TextView[] bestValues = (TextView[])this.bestValues;
			TextView[] metricValues = (TextView[])this.metricValues;
			final ConfigDictionary seasonDict = TrackViewController.getDictionaryForSectionRow((TrackViewController)this.controller, indexPath);
			final TrackLogManager trackManager = TrackLogManager.INSTANCE;
			final JsonArray metricKeys = seasonDict.getArray("keys");
			final String seasonLabel = trackManager.currentSeasonLabel();
			// The year is added to best-day dates only when the season label starts with All.
			final DateFormat dateFormat = new SimpleDateFormat(seasonLabel.startsWith("All") ? "MMM d y" : "MMM d");
			final TrackStats dayStats = trackManager.dayStats;
			final int color;
			// A season's accentColor overrides the theme color for both the values and the best
			// values.
			if (seasonDict.map.containsKey("accentColor"))
				color = ConfigUtils.parseColor(seasonDict.getString("accentColor"));
			else
				color = ResortApp.resources.getColor(R.color.themeColor);
			final ImageView[] pictures = (ImageView[])this.pictures;

			title.setText(seasonLabel + " Summary");

			// Slots follow the order of the keys array, so it must hold at most four entries.
			// Slots past count are left untouched.
			final int count = metricKeys.items.size();
			for (int index = 0; index < count; index++) {
				final ConfigDictionary keyDict = (ConfigDictionary)metricKeys.get(index);
				String topValue = null;
				String bottomValue = null;

				pictures[index].setImageDrawable(ResortApp.getDrawableByName(keyDict.getString("image")));

				// Both best fields are shown first, so a recycled slot shows again what hideBest hid.
				((TextView[])this.bestDays)[index].setVisibility(View.VISIBLE);
				bestValues[index].setVisibility(View.VISIBLE);
				if (keyDict.getBoolean("hideBest")) {
					((TextView[])this.bestDays)[index].setVisibility(View.GONE);
					bestValues[index].setVisibility(View.GONE);
				}

				metricValues[index].setTextColor(color);
				bestValues[index].setTextColor(color);
				// The type key picks the metric. A type not listed sets no name or total. The days
				// metric never has a best value, so its best text is cleared.
				final String key = keyDict.getString("type");
				if (key.equals("runs")) {
					metricNames[index].setText("Lifts/Runs");
					// The runs best pairs mostRuns with mostRunsDate and appears only when that
					// date exists.
					metricValues[index].setText(String.format("%d", dayStats.totalRuns));
					if (dayStats.mostRunsDate != null) {
						topValue = "" + dayStats.mostRuns;
						bottomValue = dateFormat.format(dayStats.mostRunsDate);
					}
				} else
				if (key.equals("vertical")) {
					metricNames[index].setText("Vertical");
					metricValues[index].setText(ConfigUtils.formatVertical(dayStats.totalDrop, true));
					if (dayStats.bestDropDate != null) {
						topValue = ConfigUtils.formatVertical(dayStats.bestDrop, true);
						bottomValue = dateFormat.format(dayStats.bestDropDate);
					}
				} else
				if (key.equals("distance")) {
					metricNames[index].setText("Distance");
					// Distances are divided by 1000 before formatting, so 12500 is passed as 12.5.
					metricValues[index].setText(ConfigUtils.formatDistance(dayStats.totalDistance/1000f, true));
					if (dayStats.bestDistanceDate != null) {
						topValue = ConfigUtils.formatDistance(dayStats.bestDistance/1000f, true);
						bottomValue = dateFormat.format(dayStats.bestDistanceDate);
					}
				} else
				if (key.equals("days")) {
					metricNames[index].setText("Days");
					metricValues[index].setText(String.format("%d", dayStats.dayCount));
				}

				// A best value reads as the value, then on, then the formatted date. With no best
				// date the text is set to null.
				if (topValue != null)
					bestValues[index].setText(topValue + " on " + bottomValue);
				else
					bestValues[index].setText(null);
			}
			break;
		}
		default: { // weather
			// Rows beyond the end of the forecast list are left unchanged.
			if (ConditionsManager.getInstance().forecastList.items.size() > indexPath.row) {
				final ConfigDictionary conditions = ConditionsManager.getInstance().forecastList.getDictionary(indexPath.row);

				if (ConditionsManager.getInstance().dayIcons != null) {
					// Icons are indexed by row like the forecast list, and a null icon keeps the
					// image already shown.
					final Drawable drawable = ConditionsManager.getInstance().dayIcons[indexPath.row];
					if (drawable != null)
						((ImageView)this.pictures).setImageDrawable(drawable);
				}
				((TextView)this.bestDays).setText("Min:");
				((TextView)this.bestValues).setText("Max:");

				// The Min and Max labels are set even when the day's conditions are null, which
				// leaves the title and temperatures as they were.
				if (conditions != null) {
					title.setText(conditions.getString("dayName"));
					((TextView)this.metricNames).setText(conditions.getString("summary"));
					// The flag passed to formatTemp is true unless the config sets
					// hideForecastDecimal. The min goes to metricValues and the max goes to the
					// TextView held in controller.
					final boolean isCelsius = !ConditionsManager.getInstance().config.getBoolean("hideForecastDecimal");
					((TextView)this.metricValues).setText(ConditionsManager.getInstance().formatTemp(conditions.getString("min"), isCelsius));
					((TextView)this.controller).setText(ConditionsManager.getInstance().formatTemp(conditions.getString("max"), isCelsius));
				}
			}
		}
		}
	}
}
