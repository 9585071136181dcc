/*
 * A list row holder with three kinds, chosen by constructor: kind 0 is a section header whose text
 * and image come from the adapter's controller. Kind 1 is a track-list day row that totals the
 * enabled runs of one day log and offers 2D, 3D and accessory buttons. Kind 2 is a big-button row
 * built from a web list dictionary, with a caption, an optional fixed height and an optional icon.
 * Clicks are sent to the holder itself, and the "2d", "3d" and row-index tags let the click
 * handling tell the sources apart. bind casts owner by kind, so kind and owner must always match.
 */
package com.welriria.apis;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welriria.SNOWKING.R;

import app.core.ConfigUtils;
import app.core.ResortApp;
import app.core.TrackLogManager;
import model.JsonArray;
import model.NumberValue;
import model.ConfigDictionary;

public final class SectionRowHolder extends BaseRowHolder {
	public final TextView label;
	public final View content;
	public final int kind;
	/**
	 * Holds the adapter for kind 0 and the controller for kinds 1 and 2.
	 */
	public final Object owner;

	public SectionRowHolder(SectionedListAdapter adapter) {
		super(adapter.controller, adapter.controller.vInflater.inflate(R.layout.listheader_table, adapter.controller.recyclerView, false));
		kind = 0;
		owner = adapter;

		label = itemView.findViewById(R.id.headerText);
		content = itemView.findViewById(R.id.headerImage);

		setItemEnabled(false);
	}

	public SectionRowHolder(TrackViewController controller) {
		super(controller, controller.vInflater.inflate(R.layout.listrow_track, controller.recyclerView, false));
		kind = 1;
		owner = controller;

		label = itemView.findViewById(R.id.textLabel);
		content = itemView.findViewById(R.id.textDetail);
		View button2d = itemView.findViewById(R.id.button2d);
		View button3d = itemView.findViewById(R.id.button3d);
		
		// Without AR support the 3D button is set to GONE, so it takes no space and gets no
		// listener; the 2D button below follows the same rule for the 2D map.
		if (ResortApp.arSupported) {
			button3d.setTag("3d");
			button3d.setOnClickListener(this);
		}
		else
			button3d.setVisibility(View.GONE);
		
		if (TrackViewController.getHas2Dmap(controller)) {
			button2d.setTag("2d");
			button2d.setOnClickListener(this);
		}
		else
			button2d.setVisibility(View.GONE);

		ImageView cellImageAccessory = itemView.findViewById(R.id.cellImageAccessory);
		cellImageAccessory.setOnClickListener(this);
		cellImageAccessory.setImageDrawable(controller.moreImage);

		setItemEnabled(false);
	}

	public SectionRowHolder(WebListViewController controller) {
		super(controller, controller.vInflater.inflate(R.layout.listrow_big_button, controller.recyclerView, false));
		kind = 2;
		owner = controller;
		TextWatcher textBinder = new FieldTextWatcher(this, 1);
		content = itemView.findViewById(R.id.bigButton);
		content.setOnClickListener(this);
		label = itemView.findViewById(R.id.textDetail);
		label.addTextChangedListener(textBinder);
	}

	@Override
	public void bind(IndexPath ip)  {
		ConfigDictionary dictionary;
		String image;
		int cellHeight;
		Drawable icon;
		String text;
		
		switch (kind) {
		
		case 0:
			BaseListFragment controller = ((SectionedListAdapter) owner).controller;
			text = BaseListFragment.getHeaderText(controller);
			label.setText(text);
			icon = ResortApp.getDrawableByName(BaseListFragment.getHeaderImage(controller));
			((ImageView)content).setImageDrawable(icon);
			break;
			
		case 1:
			TrackViewController trackList = (TrackViewController) owner;
			TextView textView = (TextView) content;
			JsonArray logs = TrackLogManager.INSTANCE.getDayLogs();
			// In modern mode rows map straight to day logs; otherwise the log index is one less,
			// so row 3 shows log 2.
			int logIndex = TrackViewController.isModernMode(trackList) ? ip.row : ip.row-1;
			ConfigDictionary dayLog = (ConfigDictionary) logs.get(logIndex);
			int enabled = 0;
			int count = 0;
			String days;
			String vertical;
			String distance;
			String elapsed;
			String label;
			float gain = 0;
			float miles = 0;
			double durMetric = 0;


			days = TrackLogManager.dayLabel(dayLog);

			// count covers every run, but the loop below adds stats only for runs with
			// "trackEnabled" set.
			count = ((JsonArray)dayLog.get("logRuns")).items.size();
			JsonArray runs = (JsonArray)dayLog.get("logRuns");

			for (Object record : runs.items) {
				ConfigDictionary run = (ConfigDictionary)record;
				if (run.getBoolean("trackEnabled")) {
					++enabled;
					gain += (float) ((NumberValue)run.get("trackDrop")).value;
					miles += (float) ((NumberValue)run.get("trackDistance")).value;
					durMetric += ((NumberValue)run.get("trackDuration")).value;
				}
			}
			
			if (ResortApp.resortApi.downhillLogging) {
				// The plural follows the total run count, not the enabled count.
				label = count > 1 ? "tracks" : "track";

				distance = ConfigUtils.formatDistance(miles/1000f, true);
				
				// Seconds become whole minutes and then hours: 7260 seconds gives 121 minutes,
				// shown as "2 hr 1 min".
				long minutes = (long)durMetric / 60;
				elapsed = String.format("%d hr %d min", minutes / 60, minutes % 60);
				textView.setText("Distance: " + distance + "\nTime: " + elapsed);
			}
			else {
				label = count > 1 ? "runs" : "run";
				
				vertical = ConfigUtils.formatVertical(gain, true);
				distance = ConfigUtils.formatDistance(miles/1000f, true);
				elapsed = "";
				textView.setText("Vertical: " + vertical + "\nDistance: " + distance);
			}

			textView = this.label;
			// The color is set on every bind, so a recycled row never keeps another color.
			textView.setTextColor(Color.BLACK);
			
			// With 5 runs of which 3 are enabled the label reads "<day>:  3 of 5 runs"; when all
			// are enabled it reads "<day>:  5 runs".
			if (enabled == count)
				textView.setText(String.format("%s:  %d %s", days, count, label));
			else
				textView.setText(String.format("%s:  %d of %d %s", days, enabled, count, label));
			
			break;
		
		case 2:
			WebListViewController webList = (WebListViewController) owner;
			String name;
			
			dictionary = webList.dictionaryForSectionRow(ip);

			Button button = (Button)content;
			name = dictionary.getString("name");
			button.setText(name);

			// The row index in the tag tells the shared click handler which entry was pressed.
			button.setTag(ip.row);
			
			text = dictionary.getString("caption");
			this.label.setText(text);
			
			itemView.setBackgroundColor(Color.TRANSPARENT);
			
			// The height is changed only for a positive cell height; otherwise the layout's own
			// height is kept.
			if (WebListViewController.getCellHeight(webList) > 0) {
				cellHeight = WebListViewController.getCellHeight(webList);
				ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
				layoutParams.height = cellHeight;
				itemView.setLayoutParams(layoutParams);
			}
			
			// A row without an image shows none, whatever icon the recycled button showed.
			button.setCompoundDrawables(null, null, null, null);
			if (dictionary.map.containsKey("image")) {
				image = dictionary.getString("image");
				icon = ResortApp.getDrawableByName(image);
				boolean tintIcons = WebListViewController.isTemplateIcons(webList);
				// The icon is placed in layer 0 of the wrapper drawable, so it shows inside the
				// wrapper's frame; with template icons the tint color is applied to the whole
				// frame.
				LayerDrawable frame = (LayerDrawable) ResortApp.themeContext.getDrawable(R.drawable.button_image_wrapper);
				
				button.setCompoundDrawablesWithIntrinsicBounds(frame, null, null, null);
				frame.setDrawable(0, icon);
	
				if (tintIcons) {
					int color = ResortApp.themeContext.getColor(R.color.tintColor);
					frame.setTint(color);
				}
			}

			break;
		
		} // end switch
	}
}
