package com.welriria.apis;

import android.content.DialogInterface;
import android.view.View;

import app.core.TicketManager;

public final class DialogButtonListener implements View.OnClickListener, DialogInterface.OnClickListener {

    public final int mode;
    public final OnboardingFragment dialog;

    public DialogButtonListener(OnboardingFragment dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    /** The ticket code dialog's buttons: kind 1 Create, 0 Cancel. */
    public TicketDialogFragment ticketDialog;

    public DialogButtonListener(TicketDialogFragment ticketDialog, int mode) {
        this.mode = mode;
        this.dialog = null;
        this.ticketDialog = ticketDialog;
    }

    /** Create redeems the entered code (the Create button is enabled only for a valid one); Cancel only closes. */
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        if (mode == 1) {
            TicketManager.getInstance().redeemTicket(ticketDialog.ticketField.getText().toString());
        }
    }

    @Override
    public final void onClick(View v) {
        // Mode 0 marks the onboarding dialog as acted on before dismissing it. Every other mode
        // only dismisses.
        switch (mode) {
            case 0:
                dialog.acted = true;
                dialog.dismiss();
                break;
            default:
                dialog.dismiss();
                break;
        }
    }
}
