/*
 * Draws the resort API's village maps with their places outlined, and lays a bar of up to four tag
 * buttons over the map frame. The chosen tag lives in the showContactsTag preference:
 * configureContactDisplay turns it into shownPlaces, and onDelegateDraw paints the ones that
 * belong to the current map.
 */
package com.welriria.apis;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.welriria.SNOWKING.R;

import app.core.AppPreferences;
import app.core.ConfigUtils;
import app.core.ResortApp;
import model.ConfigDictionary;
import model.JsonArray;

import java.util.ArrayList;

/**
 * The village map page: the resort's village maps (ResortConfig.getVillageMaps) with the places of
 * its dictionary ("places", each with name, tag, map and rect) drawn on them, and a bar of tag
 * buttons ("tags", each with title and key; the key "All" shows every place) that picks the places
 * shown, kept in the preference showContactsTag.
 */
public class VillageScrollViewController extends ActionListener {
	/**
	 * Four ids, so there are at most four tag buttons; tags beyond the fourth are never shown.
	 */
	private static final int[] tagButtonIds = { R.id.villageTag0, R.id.villageTag1, R.id.villageTag2, R.id.villageTag3 };
	public ConfigDictionary dictionary;
	public final ArrayList<ConfigDictionary> shownPlaces = new ArrayList<ConfigDictionary>();
	private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public static int[] getTagButtonIds() {
		return tagButtonIds;
	}

	public static VillageScrollViewController newInstance(ConfigDictionary dict) {
		VillageScrollViewController controller = new VillageScrollViewController();
		controller.dictionary = dict;
		controller.kMapIndexType = "villageMapIndex";
		controller.kMapContextType = "villageContext";
		return controller;
	}

	@Override public void onCreate(Bundle save) {
		// Set before super.onCreate so that the base class already has the village maps when its
		// onCreate runs.
		maps = ResortApp.resortApi.getVillageMaps();
		super.onCreate(save);
		// Text size is in pixels for 14 dp: at density 2 it is 28 px. Center alignment makes
		// drawText's x the middle of the label.
		labelPaint.setTextSize(14 * ResortApp.density);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setColor(0xFF222222);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup contain, Bundle save) {
		View mainView = super.onCreateView(inflater, contain, save);
		JsonArray tags = dictionary == null ? null : (JsonArray)dictionary.get("tags");
		String shown = currentTag();
		LinearLayout tagBar = new LinearLayout(inflater.getContext());
		tagBar.setBackgroundColor(0xCCFFFFFF);
		ArrayList<String> tagKeys = new ArrayList<String>();
		for (int i = 0; i < tagButtonIds.length; ++i) {
			ConfigDictionary tag = tags != null && i < tags.items.size() ? tags.getDictionary(i) : null;
			// Slots without a tag get a null key and stay hidden, except slot 0, which falls back
			// to All. With two tags, buttons 0 and 1 show and buttons 2 and 3 are gone.
			String key = tag != null ? tag.getString("key") : i == 0 ? "All" : null;
			tagKeys.add(key);
			Button button = new Button(inflater.getContext());
			button.setId(tagButtonIds[i]);
			button.setText(tag != null ? tag.getString("title") : "All");
			button.setSelected(shown.equals(key));
			button.setVisibility(key != null ? View.VISIBLE : View.GONE);
			// Every listener shares tagKeys, which holds all four keys in button order once the
			// loop ends.
			button.setOnClickListener(new VillageTagClickListener(this, tagBar, tagKeys));
			tagBar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		mapFrame.addView(tagBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		configureContactDisplay();
		loadMap(mapIndex);
		return mainView;
	}

	private static String currentTag() {
		String tag = AppPreferences.getString("showContactsTag");
		return tag != null ? tag : "All";
	}

	/** Picks the places of the chosen tag. */
	public void configureContactDisplay() {
		shownPlaces.clear();
		JsonArray places = dictionary == null ? null : (JsonArray)dictionary.get("places");
		String tag = currentTag();
		for (int i = 0; places != null && i < places.items.size(); ++i) {
			ConfigDictionary place = places.getDictionary(i);
			// A place without a tag matches only under All. Without a dictionary or a places
			// array, the list ends up empty.
			if ("All".equals(tag) || tag.equals(place.getString("tag")))
				shownPlaces.add(place);
		}
	}

	/** Each shown place of this map: its rect outlined and filled, its name under it. */
	@Override public void onDelegateDraw(Canvas canvas) {
		super.onDelegateDraw(canvas);
		canvas.save();
		// Rects are in image coordinates; the image matrix maps them to where the zoomed and
		// panned map is drawn, and restore drops it afterwards.
		canvas.concat(mapView.getImageMatrix());
		for (ConfigDictionary place : shownPlaces) {
			RectF rect = ConfigUtils.parseRect(place.getString("rect"));
			if (rect == null || place.getInt("map") != mapIndex)
				continue;
			canvas.drawRect(rect, rectPaintFill);
			canvas.drawRect(rect, rectPaintStroke);
			// The stroke is drawn after the fill so the outline stays on top. The baseline sits
			// one text size below the rect, which is 28 px at density 2.
			canvas.drawText(place.getString("name"), rect.centerX(), rect.bottom + labelPaint.getTextSize(), labelPaint);
		}
		canvas.restore();
	}
}
