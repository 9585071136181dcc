package com.welriria.apis;

import android.view.View;

public final class DialogButtonListener implements View.OnClickListener {

    public final int mode;
    public final OnboardingFragment dialog;

    public DialogButtonListener(OnboardingFragment dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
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
