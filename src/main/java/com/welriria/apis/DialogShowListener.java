/*
 * Wires up an AlertDialog's buttons and input fields when it is shown, with the constructor's kind
 * choosing which dialog fragment type it serves. Kind 0 takes over the positive button's clicks.
 * Kinds 1 and any value above 3 start the positive button disabled and pair it with a
 * ValidationWatcher. Kind 2 enables it from the email field's current text, and kind 3 hands both
 * buttons to a ProfileDialogFragment and watches four of its fields. Each case casts the stored
 * fragment to the type its kind expects, so a kind paired with another fragment type throws
 * ClassCastException.
 */
package com.welriria.apis;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.core.ConfigUtils;
import app.core.ValidationWatcher;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    /**
     * Selects the branch in onShow: 0, 1, 2 and 3 have their own cases, and every other value
     * takes the ticket branch.
     */
    public final int kind;
    public final Fragment dialogFragment;

    public DialogShowListener(Fragment dialogFragment, int kind) {
    	this.kind = kind;
    	this.dialogFragment = dialogFragment;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
    	switch (this.kind) {
    	// Setting a listener directly on the shown button replaces the dialog's own handler, so a
    	// tap no longer dismisses the dialog automatically; the ButtonClickListener with kind 1
    	// decides what happens instead.
    	case 0:
             ((AlertDialog)dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ButtonClickListener(this, 1));
			break;
    	case 1:
    		Button positiveButton = ((AlertDialog)dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
    		// The button starts disabled, and the ValidationWatcher added next receives it,
    		// together with kind 2, while the group name is edited.
    		ConfigUtils.setButtonEnabled(positiveButton, false);
    		((GroupListController)this.dialogFragment).groupNameField.addTextChangedListener(
    			new ValidationWatcher(this, positiveButton, 2));
    		break;
    	case 2:
    		Button positiveButton2 = ((AlertDialog)dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
    		((GroupMembersController)this.dialogFragment).emailField.addTextChangedListener(
    			new FieldTextWatcher(positiveButton2, 0));
            // The starting state follows text already in the field: a prefilled address enables
            // the button, while an empty field leaves it disabled. Later edits go through the
            // FieldTextWatcher added above, which also holds the button.
            ConfigUtils.setButtonEnabled(positiveButton2, ((GroupMembersController)this.dialogFragment).emailField.getText().length() > 0);
    		break;
    	case 3:
    		Fragment dialogFragment = this.dialogFragment;
    		// Both buttons are stored on the fragment before updateButtonState runs and before the
    		// watcher is created, so code reached from either can find them on the fragment.
    		AlertDialog alertDialog = (AlertDialog)dialogInterface;
    		((ProfileDialogFragment)dialogFragment).primaryButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
    		((ProfileDialogFragment)dialogFragment).secondaryButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
    		// The primary button gets its starting state once, before any edit; then one watcher,
    		// kept on the fragment, is shared by the email, password, repeat and name fields.
    		ProfileDialogFragment.updateButtonState((ProfileDialogFragment)dialogFragment, ((ProfileDialogFragment)dialogFragment).primaryButton);
    		((ProfileDialogFragment)dialogFragment).fieldWatcher = new FieldTextWatcher(this, 3);
    		((ProfileDialogFragment)dialogFragment).emailField.addTextChangedListener(((ProfileDialogFragment)dialogFragment).fieldWatcher);
    		((ProfileDialogFragment)dialogFragment).passwordField.addTextChangedListener(((ProfileDialogFragment)dialogFragment).fieldWatcher);
    		((ProfileDialogFragment)dialogFragment).passwordRepeatField.addTextChangedListener(((ProfileDialogFragment)dialogFragment).fieldWatcher);
    		((ProfileDialogFragment)dialogFragment).nameField.addTextChangedListener(((ProfileDialogFragment)dialogFragment).fieldWatcher);
    		((ProfileDialogFragment)dialogFragment).primaryButton.setOnClickListener(new ProfileSaveClickListener(this));
    		break;
    	default:
    		// Any kind outside 0 to 3 lands here and expects a TicketDialogFragment. As with kind
    		// 1, the button starts disabled, and a ValidationWatcher, this time with kind 3, gets
    		// it alongside the ticket field.
    		Button positiveButton4 = ((AlertDialog)dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
            ConfigUtils.setButtonEnabled(positiveButton4, false);
            ValidationWatcher textWatcher = new ValidationWatcher(this, positiveButton4, 3);
    		((TicketDialogFragment)this.dialogFragment).ticketField.addTextChangedListener(textWatcher);
    		break;
    	}
    }
}
