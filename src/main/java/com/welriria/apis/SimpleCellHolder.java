/*
 * Row holder with a label and two image views, inflated from listrow_default_simple. It is
 * inflated against the controller's RecyclerView without attaching, so the row gets that parent's
 * layout params while the RecyclerView adds it itself.
 */
package com.welriria.apis;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welriria.SNOWKING.R;

public abstract class SimpleCellHolder extends BaseRowHolder {
	public final BaseListFragment listController;
	public final TextView labelView;
	public final ImageView iconView, accessoryView;

	public SimpleCellHolder(BaseListFragment listController) {
		super(listController, listController.vInflater.inflate(R.layout.listrow_default_simple, listController.recyclerView, false));
		this.listController = listController;
		final View rowView = this.itemView;
		this.labelView = (TextView)rowView.findViewById(R.id.textLabel);
		this.iconView = (ImageView)rowView.findViewById(R.id.cellImage);
		this.accessoryView = (ImageView)rowView.findViewById(R.id.cellImageAccessory);
	}

}
