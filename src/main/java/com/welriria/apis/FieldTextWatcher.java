package com.welriria.apis;

import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.core.ConfigUtils;

/**
 * Text watcher that enables a button once the field looks like an email, toggles a label
 * while a field has content, or cleans up the profile name field. {@code kind} selects the
 * target/behaviour.
 */
public final class FieldTextWatcher implements TextWatcher {

    public final int kind;
    public final Object target;

    public FieldTextWatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Only this callback reacts. The other two TextWatcher methods do nothing.
     */
    @Override
    public void afterTextChanged(Editable s) {

        ProfileDialogFragment profileDialog;
        boolean enabled;

        switch (kind) {

            // ---- Enable the button once the field looks like an email …
            case 0:
                // The check runs on every edit, so the button turns off again as soon as the text
                // stops matching. An empty field never matches.
                enabled = Patterns.EMAIL_ADDRESS.matcher(s.toString()).matches();
                ConfigUtils.setButtonEnabled((Button) target, enabled);
                break;

            // ---- Reveal the label only while the field has text …
            case 1:
                ((SectionRowHolder) target).label.setVisibility((s.length() > 0) ? View.VISIBLE : View.GONE);
                break;

            // ---- Reveal the detail label only while the field has text …
            case 2:
                ((SubtitleCellHolder) target).detailView.setVisibility((s.length() > 0) ? View.VISIBLE : View.GONE);
                break;

            // ---- Strip quotes from the name and refresh the submit state …
            default:
                DialogShowListener listener = (DialogShowListener) target;
                String text = ((ProfileDialogFragment) listener.dialogFragment).nameField.getText().toString();
                // setText notifies the field's watchers again. With the quotes gone, that pass
                // skips this block, so it cannot loop.
                if (text.contains("\"")) {
                    ((ProfileDialogFragment) listener.dialogFragment).nameField
                            .setText(text.replace("\"", ""));
                    EditText editText = ((ProfileDialogFragment) listener.dialogFragment).nameField;
                    // After setText replaces the text, the cursor is moved to the end of the
                    // cleaned name.
                    editText.setSelection(editText.getText().length());
                }
                // The submit state is refreshed on every name edit, after the quotes are stripped,
                // so it sees the final text.
                profileDialog = (ProfileDialogFragment) listener.dialogFragment;
                ProfileDialogFragment.updateButtonState(profileDialog, profileDialog.primaryButton);
                // The repeat field copies the password field's transformation, so both are masked
                // or both are visible.
                TransformationMethod method = ((ProfileDialogFragment) listener.dialogFragment).passwordField
                        .getTransformationMethod();
                ((ProfileDialogFragment) listener.dialogFragment).passwordRepeatField
                        .setTransformationMethod(method);
        }
    }
}
