package listener;

import android.content.DialogInterface;

import app.dispatch.PromptDialogListener;

/** The name some dialogs use for {@link PromptDialogListener}: each click goes to one of its kind. */
public final class DismissClickListener implements DialogInterface.OnClickListener {
    public final PromptDialogListener listener;

    public DismissClickListener(int kind) {
        this.listener = new PromptDialogListener(kind);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        listener.onClick(dialog, which);
    }
}
