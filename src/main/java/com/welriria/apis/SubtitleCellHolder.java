/*
 * Row holder with a title, a detail line and an icon, inflated from listrow_default_subtitle
 * without attaching it to the RecyclerView.
 */
package com.welriria.apis;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welriria.SNOWKING.R;

public abstract class SubtitleCellHolder extends BaseRowHolder {
	public final TextView labelView, detailView;
	public final ImageView iconView;

	public SubtitleCellHolder(BaseListFragment listController) {
		super(listController, listController.vInflater.inflate(R.layout.listrow_default_subtitle, listController.recyclerView, false));
		final View rowView = this.itemView;
		// Created before the view fields are assigned. The watcher receives this holder and is
		// attached only to detailView, so it sees text set on the detail line.
		FieldTextWatcher detailWatcher = new FieldTextWatcher(this, 2);
		this.labelView = (TextView)rowView.findViewById(R.id.textLabel);
		this.detailView = (TextView)rowView.findViewById(R.id.textDetail);
		this.detailView.addTextChangedListener(detailWatcher);
		this.iconView = (ImageView)rowView.findViewById(R.id.cellImage);
	}

}
