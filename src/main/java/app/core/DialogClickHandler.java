package app.core;

import android.content.DialogInterface;

import picker.DialogResultHolder;
import ui.DialogHolder;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
	public final Object target;
	public final int which;

	public DialogClickHandler(Object target, int which) {
		this.which = which;
		this.target = target;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

		// Switches on the stored field, not on the which parameter, which is the clicked item.
		switch (this.which) {
			case 0:
				((AccountManager) ((DialogHolder) this.target).controller).accountDialog = null;
				break;

			default:
				final DialogResultHolder owner = (DialogResultHolder) target;

				// Store the chosen item and close the dialog.
				owner.selectedIndex = which;
				// The clicked index parameter is what gets stored, not the stored field.
				owner.pendingIndex = -1;
				dialog.dismiss();
		}
	}
}
