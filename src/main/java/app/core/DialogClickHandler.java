/*
 * Click listener that ignores the clicked button and acts on the mode fixed at construction. Mode
 * 0 clears the accountDialog of the AccountManager reached through a DialogHolder; other modes do
 * nothing.
 */
package app.core;

import android.content.DialogInterface;

import model.DialogHolder;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
	public final Object target;
	public final int which;

	public DialogClickHandler(Object target, int which) {
		this.which = which;
		this.target = target;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

		// Dispatches on the stored field, not on the onClick parameter of the same name.
		switch (this.which) {
			case 0:
				((AccountManager) ((DialogHolder) this.target).controller).accountDialog = null;
				break;
		}
	}
}
