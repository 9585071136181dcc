package com.welriria.apis;

import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.welriria.SNOWKING.R;

/**
 * A list row with a title and a switch (listrow_switch); the subclass reacts to the switch. The
 * row itself takes no taps. The switch is switchView, which the tracking row names switchButton.
 */
public abstract class SwitchHolder extends BaseRowHolder implements CompoundButton.OnCheckedChangeListener {
	public final TextView titleView;
	public final SwitchCompat switchView;
	public final SwitchCompat switchButton;

	public SwitchHolder(BaseListFragment controller) {
		super(controller, controller.vInflater.inflate(R.layout.listrow_switch, controller.recyclerView, false));
		titleView = itemView.findViewById(R.id.title);
		switchView = itemView.findViewById(R.id.switchView);
		switchButton = switchView;
		switchView.setOnCheckedChangeListener(this);
		// BaseRowHolder's row listener goes, or a tap on the row still reaches tappedAt
		itemView.setOnClickListener(null);
		itemView.setClickable(false);
	}
}
