/*
 * Handles taps on the profile dialog's controls, with kind choosing the action: picking or
 * managing the avatar image, requesting a password reset email, or opening the privacy policy
 * page.
 */
package com.welriria.apis;

import android.content.Intent;
import android.view.View;

import com.welriria.SNOWKING.R;

import app.core.AccountManager;
import app.core.ResortApp;
import dialog.AlertBuilder;
import dialog.AlertParams;
import tasks.TaskCompleteListener;

/**
 * kind 0 is the avatar button, 1 is password reset, and any other value opens the
 * privacy policy.
 */
public final class ProfileClickListener implements View.OnClickListener {
    public final int kind;
    public final ProfileDialogFragment fragment;

    public ProfileClickListener(ProfileDialogFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                ProfileDialogFragment controller = this.fragment;
                // Without an avatar the tap goes straight to the system image picker, with request
                // code 1 tagging the result; with one, the user first chooses between changing and
                // removing it.
                if (controller.avatarBitmap == null) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction("android.intent.action.PICK");
                    controller.startActivityForResult(intent, 1);
                    return;
                }
                // The order of these items fixes the positions AlertClickListener kind 4 receives.
                String[] items = new String[]{"Change Image", "Remove Image"};
                AlertBuilder alertDialogBuilder = new AlertBuilder(controller.host, R.style.DialogTheme);
                AlertClickListener listener = new AlertClickListener(this, 4);
                AlertParams params = alertDialogBuilder.params;
                params.items = items;
                params.onClickListener = listener;
                controller.host.showAlertDialog(alertDialogBuilder.create(), "ImageAlert", true, false);
                return;
            case 1:
                AccountManager manager = AccountManager.getInstance();
                String email = this.fragment.emailField.getText().toString();
                // An empty field shows a warning and sends nothing; any other text goes to the
                // reset request as typed, and TaskCompleteListener kind 8 handles the outcome when
                // the task completes.
                if (email.isEmpty()) {
                    ResortApp.showWarning("Password Reset", "You must provide an email address");
                } else {
                    manager.auth.sendPasswordResetEmail(email).addOnCompleteListener(new TaskCompleteListener(manager, email, 8, false));
                }
                return;
            default:
                // The policy address comes from the resort configuration and opens in a web view
                // pushed on the back stack.
                this.fragment.host.showDialogWithBackStack(WebViewController.newInstanceWithString(ResortApp.resortApi.getPrivacyPolicy(), "Privacy"), "privacyPopup");
                return;
        }
    }
}
