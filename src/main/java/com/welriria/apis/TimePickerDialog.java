/*
 * Builds a dialog of two number pickers, hours then minutes, each followed by its unit label. Both
 * buttons go to the dialog's own onClick, which forwards the picked values only for Set.
 */
package com.welriria.apis;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welriria.SNOWKING.R;

/**
 * Picks a duration in hours and minutes (a refresh interval), not a time of day. "Set" hands both
 * to the listener; "Cancel" changes nothing.
 */
public final class TimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public final TimeSetListener listener;
	public final NumberPicker hoursPicker;
	public final NumberPicker minutesPicker;

	public TimePickerDialog(Context context, TimeSetListener listener, int hours, int minutes, CharSequence title) {
		super(context, R.style.DialogTheme);
		this.listener = listener;

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER);

		// Hours reach 24 so a whole day can be picked; minutes stop at 59, so 24 hr 59 min is the
		// longest interval.
		this.hoursPicker = picker(context, 0, 24, hours);
		this.minutesPicker = picker(context, 0, 59, minutes);
		layout.addView(this.hoursPicker);
		layout.addView(label(context, "hr"));
		layout.addView(this.minutesPicker);
		layout.addView(label(context, "min"));

		setTitle(title);
		setView(layout);
		setButton(BUTTON_POSITIVE, "Set", this);
		setButton(BUTTON_NEGATIVE, "Cancel", this);
	}

	private static NumberPicker picker(Context context, int min, int max, int value) {
		NumberPicker picker = new NumberPicker(context);
		picker.setMinValue(min);
		picker.setMaxValue(max);
		picker.setValue(value);
		return picker;
	}

	private static TextView label(Context context, String text) {
		TextView view = new TextView(context);
		view.setText(text);
		// Padding is in pixels: 8 before the unit, and 24 after it to separate it from the next
		// picker.
		view.setPadding(8, 0, 24, 0);
		return view;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Cancel also arrives here and is ignored; the dialog closes on either button. For 1 hr 30
		// min the listener gets (1, 30), which it stores as 5,400,000 ms.
		if (which == BUTTON_POSITIVE)
			this.listener.onTimeSet(this.hoursPicker.getValue(), this.minutesPicker.getValue());
	}
}
