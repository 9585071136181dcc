/*
 * Binds a text row in one of three ways picked by the mode: 0 shows a section footer title and 1 a
 * section header title, both taken from the adapter's controller. Any other value, including the 2
 * set by the second constructor, shows a lifts and trails summary from ConditionsManager. The
 * first constructor keeps the adapter in item for the title modes and disables the view.
 */
package com.welriria.apis;

import android.view.View;
import android.widget.TextView;

import app.core.ConditionsManager;
import app.core.ResortApp;

public final class TextCellHolder extends BaseRowHolder {

	public final int mode;
	public Object	item;
	public TextView textView;

	public TextCellHolder( SectionedListAdapter adapter, TextView view, int adapterMode ) {

		super(adapter.controller, view);

		this.mode = adapterMode;
		this.item = adapter;
		this.textView = view;

		view.setEnabled(false);
	}

	public TextCellHolder( BaseListFragment owner, View view ) {

		super(owner, view);

		this.mode = 2;
	}

	@Override
	public final void bind( IndexPath path ) {

		String title;
		TextView	textView;

		switch ( this.mode ) {

		default:
			textView = (TextView)this.item;
			title = ConditionsManager.getInstance().liftsOpenText(" open");

			this.textView.setText(title);

			ConditionsManager conditions = ConditionsManager.getInstance();
			
			String liftsOpenVal = conditions.formatTrails(conditions.liftsAndTrails.getDictionary("trailsOpen").getString("value"), " open");
			String trailsGroomedVal = null;
			
			if ( !ResortApp.resortApi.groomingHidden ) {
				
			conditions = ConditionsManager.getInstance();
			trailsGroomedVal = conditions.formatTrails(conditions.liftsAndTrails.getDictionary("trailsGroomed").getString("value"), " groomed");

		}
			// The trails view gets the "open" and "groomed" parts joined with ", " when both
			// exist, or whichever one exists; the groomed part is not read when the resort hides
			// grooming.
			if ( liftsOpenVal != null ) {
				
				if ( trailsGroomedVal != null )
					textView.setText(liftsOpenVal + ", " + trailsGroomedVal);
				else
					textView.setText(liftsOpenVal);
			}
			else if ( trailsGroomedVal != null )
				textView.setText(trailsGroomedVal);

			return;

		case 0:
			title = ((SectionedListAdapter)this.item).controller.titleForFooterInSection(path.section);

			this.textView.setText(title);

			return;

		case 1:
			title = ((SectionedListAdapter)this.item).controller.titleForHeaderInSection(path.section);

			this.textView.setText(title);
		}
	}
}
