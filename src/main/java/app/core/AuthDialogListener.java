/*
 * Handles a tap on an account dialog button, with kind choosing the action: kind 0 only drops the
 * owner's reference to its open dialog, kind 1 signs out of Firebase, and any other kind deletes
 * the signed-in Firebase user.
 */
package app.core;

import android.content.DialogInterface;

import a3.CompletionCallback;

import com.google.firebase.auth.FirebaseAuth;

public final class AuthDialogListener implements DialogInterface.OnClickListener {
  public final int kind;
  public final AccountManager owner;

  public AuthDialogListener(AccountManager owner, int kind) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    switch (kind) {
      case 0:
        {
          owner.accountDialog = null;
          break;
        }
      case 1:
        {
          FirebaseAuth auth = owner.auth;
          auth.signOut();
          // Sign-out is confirmed by reading the current user back; only once it is gone are the
          // cloud session cleared and listeners told the profile changed.
          if (auth.getCurrentUser() == null) {
            CloudApi.getInstance().clearSession();
            ResortApp.broadcastAction(AccountManager.profileUpdatedAction);
          } else {
            ResortApp.showError(
                ConfigUtils.createError("Error Siging Out", "Please try again."));
          }
          break;
        }
      default:
        {
          CompletionCallback callback = new CompletionCallback(23);

          FirebaseAuth auth = owner.auth;
          if (auth.getCurrentUser() != null) {
            // The uid is read before deletion starts and is handed to the completion listener
            // along with the callback.
            String uid = owner.getUid();
            auth.getCurrentUser()
                .delete()
                .addOnCompleteListener(new ControllerReceiver(owner, uid, callback, 1));
          }
          break;
        }
    }
  }
}
