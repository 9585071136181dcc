/*
 * Holds a title view and its value view as one pair.
 */
package com.welriria.apis;

import android.widget.TextView;

public final class TextViewPair {
	public TextView titleView;
	public TextView valueView;
}
