/*
 * Binds a section header whose text is the "subgroup" of the milestoneCache dictionary at the row
 * index. Colours come from the section's "subheadings" dictionary obtained through
 * TrackViewController. When that dictionary is absent, the colours are left as they were.
 */
package com.welriria.apis;

import android.widget.TextView;

import app.core.ConfigUtils;
import app.core.CloudApi;

import model.ConfigDictionary;

import com.welriria.SNOWKING.R;

public final class SectionHeaderViewHolder extends BaseRowHolder {
	public final TrackViewController controller;

	public SectionHeaderViewHolder(TrackViewController controller) {
		super(controller, controller.vInflater.inflate(R.layout.listheader_sectioned, controller.recyclerView, false));
		this.controller = controller;
	}

	@Override
	public final void bind(IndexPath indexPath) {
		String groupTitle = CloudApi.getInstance().milestoneCache
				.getDictionary(indexPath.row)
				.getString("subgroup");
		((TextView) this.itemView).setText(groupTitle);
		ConfigDictionary styleDict = TrackViewController.getDictionaryForSection(this.controller, indexPath.section)
				.getDictionary("subheadings");
		// Both colours are set only when subheadings exist; otherwise the header keeps whatever
		// colours it already had.
		if (styleDict != null) {
			this.itemView.setBackgroundColor(ConfigUtils.parseColor(styleDict.getString("backgroundColor")));
			((TextView) itemView).setTextColor(ConfigUtils.parseColor(styleDict.getString("tintColor")));
		}
	}
}
