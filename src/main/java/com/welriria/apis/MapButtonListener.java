package com.welriria.apis;

import android.view.View;

/**
 * The map page's small actions: kind 0 or more shows that map (a button of the bottom bar),
 * SHOW_PANEL opens the page's panel (the floating button), APPLY_CONTEXT places the view once the
 * map is laid out.
 */
public final class MapButtonListener implements View.OnClickListener, Runnable {
	public static final int SHOW_PANEL = -2, APPLY_CONTEXT = -1;
	public final ActionListener owner;
	public final int kind;

	public MapButtonListener(ActionListener owner, int kind) {
		this.owner = owner;
		this.kind = kind;
	}

	@Override public void onClick(View view) {
		if (kind == SHOW_PANEL)
			((View.OnLongClickListener)owner).onLongClick(view);
		else
			owner.setMap(kind);
	}

	@Override public void run() {
		owner.applyContext();
	}
}
