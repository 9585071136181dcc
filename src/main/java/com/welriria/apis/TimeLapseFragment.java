package com.welriria.apis;

import android.view.View;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

/**
 * A webcam's time-lapse page: its frame slider shows only while
 * there are frames to slide through and the page is laid out.
 */
public class TimeLapseFragment extends Fragment {
	public SeekBar slider;

	public static void setSliderVisibility(TimeLapseFragment page) {
		View view = page.getView();
		if (page.slider != null)
			page.slider.setVisibility(view != null && view.getWidth() > 0 && page.slider.getMax() > 0 ? View.VISIBLE : View.GONE);
	}
}
