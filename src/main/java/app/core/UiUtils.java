package app.core;

import android.view.View;

/** The name the dialog validators call ConfigUtils.setButtonEnabled by. */
public final class UiUtils {
	private UiUtils() {
	}

	public static void setButtonEnabled(View button, boolean enabled) {
		ConfigUtils.setButtonEnabled(button, enabled);
	}
}
