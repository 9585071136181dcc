package com.welriria.apis;

import android.view.View;

/**
 * A button's click, by kind: 4 closes an image viewer (owner, an ImageViewerFragment) the way the
 * back button does.
 */
public final class ButtonClickListener implements View.OnClickListener {
	public final Object owner;
	public final int kind;

	public ButtonClickListener(Object owner, int kind) {
		this.owner = owner;
		this.kind = kind;
	}

	@Override public void onClick(View view) {
		switch (kind) {
			case 4:
				((ImageViewerFragment)owner).host.onBackPressed();
				break;
		}
	}
}
