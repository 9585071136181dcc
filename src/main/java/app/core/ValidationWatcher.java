/*
 * Reads the target given at construction after each edit and sets the button through
 * ConfigUtils.setButtonEnabled. Mode 0 compares a MatchingFieldsListener's two fields, mode 1
 * checks a TextView, mode 2 cleans and measures a group name reached through a DialogShowListener,
 * and any other mode checks a ticket code in the edited text. Only afterTextChanged does any work.
 */
package app.core;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.widget.Button;
import android.widget.TextView;

import com.welriria.apis.DialogShowListener;
import com.welriria.apis.GroupListController;
import com.welriria.apis.TicketDialogFragment;

import java.util.regex.Matcher;

/**
 * Enables a dialog button only while the watched input is valid; the mode
 * selects which check applies.
 */
public final class ValidationWatcher implements TextWatcher {
    public final int mode;
    public final Object target;
    public final Button button;

    /**
     * Fixes mode 1, with the TextView itself as the target.
     */
    public ValidationWatcher(Button button, TextView textView) {
        this.mode = 1;
        this.button = button;
        this.target = textView;
    }

    /**
     * The target must be the type the mode casts to: a MatchingFieldsListener for mode 0 and a
     * DialogShowListener for the other modes.
     */
    public ValidationWatcher(DialogInterface.OnShowListener listener, Button button, int mode) {
        this.mode = mode;
        this.target = listener;
        this.button = button;
    }

    private void stubChangeA(int start, int before, int count, CharSequence s) { }

    private void stubChangeB(int start, int before, int count, CharSequence s) { }

    private void stubChangeC(int start, int before, int count, CharSequence s) { }

    private void stubChangeD(int start, int before, int count, CharSequence s) { }

    private void stubChangeE(int start, int before, int count, CharSequence s) { }

    private void stubChangeF(int start, int before, int count, CharSequence s) { }

    private void stubChangeG(int start, int before, int count, CharSequence s) { }

    private void stubChangeH(int start, int before, int count, CharSequence s) { }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        switch (mode) {
            case 0:
                MatchingFieldsListener owner = (MatchingFieldsListener) target;
                // Needs at least 6 characters and an exact match, so abc123 twice enables the
                // button and abc12 twice does not.
                boolean enableOk = ((owner.passwordField.getText().length() >= 6)
                        && (owner.passwordField.getText().toString()
                        .equals(owner.confirmField.getText().toString())));

                ConfigUtils.setButtonEnabled(button, enableOk);
                TransformationMethod transform = owner.passwordField.getTransformationMethod();
                // Copies the password field's transformation so both fields show or hide their
                // characters together.
                owner.confirmField.setTransformationMethod(transform);
                break;

            case 1:
                // Any non-empty text enables the button.
                boolean activateButton = ((TextView) target).getText().length() > 0;
                ConfigUtils.setButtonEnabled(button, activateButton);
                break;

            case 2:
                DialogShowListener groupDialog = (DialogShowListener) target;
                final String text = ((GroupListController) groupDialog.dialogFragment).groupNameField.getText().
                        toString();

                // Strip double quotes from the name.
                if (text.contains("\"")) {
                    // setText fires this watcher again, and that second pass finds no quotes, so
                    // it does not repeat. The cursor is then moved to the end of the cleaned text.
                    final String validName = text.replace("\"", "");
                    ((GroupListController) groupDialog.dialogFragment).groupNameField.setText(validName);
                    ((GroupListController) groupDialog.dialogFragment).groupNameField.
                            setSelection(((GroupListController) groupDialog.dialogFragment).groupNameField.
                                    getText().length());
                }

                // Length is counted after quotes are removed, so ab"cdef becomes abcdef, which has
                // 6 characters and enables the button.
                final boolean longEnough = ((GroupListController) groupDialog.dialogFragment).groupNameField.
                        getText().length() >= 6;
                ConfigUtils.setButtonEnabled(button, longEnough);
                break;

            default:
                final DialogShowListener ticketDialog = (DialogShowListener) target;
                // Reads the edited text s directly rather than going through the fragment's field.
                final String code = s.toString();
                final Matcher matcher = ((TicketDialogFragment) ticketDialog.dialogFragment).
                        codePattern.matcher(code);
                // The code must match the whole pattern and be exactly 11 characters long.
                final boolean valid = (matcher.matches() && (code.length() == 11));
                ConfigUtils.setButtonEnabled(button, valid);
        }
    }
}
