package com.welriria.apis;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

/**
 * Kind 1: a touch on the profile dialog's background puts the keyboard away and leaves the field
 * being edited. The touch goes on to the views.
 */
public final class DialogTouchListener implements View.OnTouchListener {
	public final Fragment owner;
	public final int kind;

	public DialogTouchListener(Fragment owner, int kind) {
		this.owner = owner;
		this.kind = kind;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			View focus = view.findFocus();
			if (focus != null) {
				InputMethodManager input = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				input.hideSoftInputFromWindow(focus.getWindowToken(), 0);
				focus.clearFocus();
			}
		}
		return false;
	}
}
