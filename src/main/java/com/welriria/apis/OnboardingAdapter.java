/*
 * Adapter for the onboarding pages, where each item is a ConfigDictionary in the given JsonArray.
 * onCreateViewHolder inflates a page layout and wires its headline, body and image views into a
 * SimpleRowViewHolder. onBindViewHolder then fills them, swapping placeholder tokens for string
 * resources and choosing a plain or white-tinted drawable. Headlines are centred when the fragment
 * has a pageKey.
 */
package com.welriria.apis;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.ResortApp;

import model.JsonArray;
import model.ConfigDictionary;

import androidx.recyclerview.widget.RecyclerView.Adapter;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import com.welriria.SNOWKING.R;

/** Onboarding screens. */
public final class OnboardingAdapter extends Adapter<ViewHolder> {
	public final OnboardingFragment fragment;
	public final JsonArray items;

	public OnboardingAdapter(OnboardingFragment fragment, JsonArray items) {
		super();
		this.fragment = fragment;
		this.items = items;
	}

	@Override
	public final int getItemCount() {
		// The count comes from the wrapped list inside the JsonArray.
		return this.items.items.size();
	}

	@Override
	public final void onBindViewHolder(final ViewHolder holder, int position) {
		SimpleRowViewHolder row = (SimpleRowViewHolder) holder;
		/* Data Source */
		ConfigDictionary dataDict = (ConfigDictionary) this.items.get(position);
		// The literal tokens PushTitle and ColorSpell are replaced by the string resources of the
		// same names.
		row.primaryText.setText(dataDict.getString("headline").replace("PushTitle", this.fragment.getString(R.string.PushTitle)));
		row.secondaryText.setText(dataDict.getString("body").replace("ColorSpell", this.fragment.getString(R.string.ColorSpell)));
		// renderedImage true uses the drawable as is; otherwise it is tinted opaque white (ARGB
		// 0xffFFFFFF).
		if (dataDict.getBoolean("renderedImage")) {
			row.imageView.setImageDrawable(ResortApp.getDrawableByName(dataDict.getString("image")));
		} else {
			row.imageView.setImageDrawable(ResortApp.getTintedDrawableByName(0xffFFFFFF, dataDict.getString("image")));
		}
	}

	@Override
	public final ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragview_onboarding_item, parent, false);
		SimpleRowViewHolder holder = new SimpleRowViewHolder(rowView);
		TextView primaryTextView = holder.primaryText = rowView.findViewById(R.id.headline);
		// Gravity is set once at creation, so every page from this adapter is centred when pageKey
		// is non-null.
		if (this.fragment.pageKey != null) {
			primaryTextView.setGravity(Gravity.CENTER);
		}
		holder.secondaryText = rowView.findViewById(R.id.body);
		holder.imageView = rowView.findViewById(R.id.image);
		return holder;
	}
}
