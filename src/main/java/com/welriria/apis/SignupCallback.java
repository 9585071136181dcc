/*
 * Receives the result of each asynchronous account step in the profile dialog and either starts
 * the next step or reports to ProfileDialogFragment.handleProfileResult. Kind 0 follows an
 * availability check and leads to a profile update with kind 5. Kind 2 follows a display-name
 * check and leads to account creation with kind 4. The remaining kinds only report. Every kind
 * casts owner.dialogFragment to ProfileDialogFragment, so it must be that type when the callback
 * fires.
 */
package com.welriria.apis;

import ee.ActionCallback;
import app.core.AccountManager;
import core.AccountTaskListener;
import app.core.AppPreferences;
import app.core.ConfigUtils;
import model.ConfigDictionary;

/**
 * One callback class for several profile steps. kind picks the step, and owner.target
 * must be a ProfileDialogFragment.
 */
public final class SignupCallback implements ActionCallback {
    public final int kind;
    public final DialogShowListener owner;

    public SignupCallback(DialogShowListener owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onResult(Object response, Exception exception) {
        switch (this.kind) {
            case 0:
                ProfileDialogFragment controller = (ProfileDialogFragment) this.owner.dialogFragment;
                if (exception == null) {
                    if (response != null) {
                        ConfigDictionary attributes = (ConfigDictionary) response;
                        // A taken flag counts only for a field the profile is actually setting:
                        // with display_name null, a taken name is ignored.
                        boolean nameTaken = attributes.getBoolean("display_name_exists");
                        boolean emailTaken = attributes.getBoolean("email_address_exists");
                        // The name is checked before the email, so when both are taken the user
                        // sees only the name error.
                        if (controller.profile.getString("display_name") == null || !nameTaken) {
                            if (controller.profile.getString("email_address") == null || !emailTaken) {
                                AccountManager.getInstance().updateProfile(controller.profile, new SignupCallback(this.owner, 5));
                                return;
                            }
                            ProfileDialogFragment.handleProfileResult(controller, ConfigUtils.buildError("Email Address In Use", "Please choose another"));
                            return;
                        }
                        ProfileDialogFragment.handleProfileResult(controller, ConfigUtils.buildError("Display Name In Use", "Please choose another name"));
                        return;
                    }
                    // A null response with no exception returns without calling handleProfileResult.
                    return;
                }
                // Any exception from the check is passed on unchanged.
                ProfileDialogFragment.handleProfileResult(controller, exception);
                return;
            case 1:
                ProfileDialogFragment.handleProfileResult((ProfileDialogFragment) this.owner.dialogFragment, exception);
                return;
            case 2:
                controller = (ProfileDialogFragment) this.owner.dialogFragment;
                if (exception == null) {
                    // response must be a Boolean here; true means the name is taken and stops
                    // sign-up.
                    if (((Boolean) response).booleanValue()) {
                        ProfileDialogFragment.handleProfileResult(controller, ConfigUtils.buildError("Display Name In Use", "Please choose another name"));
                        return;
                    } else {
                        AccountManager manager = AccountManager.getInstance();
                        String email = controller.pendingEmail;
                        String password = controller.pendingPassword;
                        String name = controller.pendingName;
                        SignupCallback callback = new SignupCallback(this.owner, 4);
                        // The flag is set before the account request is sent, so it is already
                        // stored whether or not creation succeeds.
                        AppPreferences.setFlag("profile_needs_verification");
                        // The pending email, password and name saved on the fragment are handed
                        // on, and AccountTaskListener kind 0 gets the kind 4 callback to report
                        // back once creation finishes.
                        manager.auth.createUserWithEmailAndPassword(email, password)
                                .addOnCompleteListener(new AccountTaskListener(manager, name, email, password, callback, 0));
                        return;
                    }
                }
                ProfileDialogFragment.handleProfileResult(controller, exception);
                return;
            // Cases 1, 3, 4 and default just pass the exception, null on success, to
            // handleProfileResult.
            case 3:
                ProfileDialogFragment.handleProfileResult((ProfileDialogFragment) this.owner.dialogFragment, exception);
                return;
            case 4:
                ProfileDialogFragment.handleProfileResult((ProfileDialogFragment) this.owner.dialogFragment, exception);
                return;
            default:
                ProfileDialogFragment.handleProfileResult((ProfileDialogFragment) this.owner.dialogFragment, exception);
                return;
        }
    }
}
