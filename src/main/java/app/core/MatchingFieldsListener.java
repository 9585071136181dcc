/*
 * When the dialog appears, its positive button is disabled and one ValidationWatcher in mode 0 is
 * attached to both fields. An edit to either field then re-checks the pair.
 */
package app.core;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

public final class MatchingFieldsListener implements DialogInterface.OnShowListener {
    public final EditText passwordField;
    public final EditText confirmField;

    public MatchingFieldsListener(EditText passwordField, EditText confirmField) {
        this.passwordField = passwordField;
        this.confirmField = confirmField;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        final Button right = ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        // The button starts disabled because the watcher runs only after an edit, so an untouched
        // dialog cannot be confirmed.
        ConfigUtils.setButtonEnabled(right, false);

        ValidationWatcher listener = new ValidationWatcher(this, right, 0);
        this.passwordField.addTextChangedListener(listener);
        this.confirmField.addTextChangedListener(listener);
    }
}
