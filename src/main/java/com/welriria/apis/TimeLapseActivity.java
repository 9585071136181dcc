package com.welriria.apis;

import android.view.View;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

/**
 * A webcam's time-lapse page (a Fragment, whatever its name): its frame slider shows only while
 * there are frames to slide through and the page is laid out.
 */
public class TimeLapseActivity extends Fragment {
	public SeekBar slider;

	public static void setSliderVisibility(TimeLapseActivity page) {
		View view = page.getView();
		if (page.slider != null)
			page.slider.setVisibility(view != null && view.getWidth() > 0 && page.slider.getMax() > 0 ? View.VISIBLE : View.GONE);
	}
}
