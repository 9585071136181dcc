package com.welriria.apis;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Follows the onboarding pager: each selected page moves the indicator dots and the done button's
 * title along.
 */
public final class PageChangeListener extends ViewPager2.OnPageChangeCallback {

	public final OnboardingFragment fragment;

	public PageChangeListener(OnboardingFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onPageSelected(int position) {
		this.fragment.updateIndicator(position);
	}
}
