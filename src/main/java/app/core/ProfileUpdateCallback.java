/*
 * Finishes an account-email step and forwards the outcome to a CompletionCallback. As an
 * OnFailureListener it passes a task's error straight on. As an ActionCallback, on success, kind 0
 * ends an email change by dropping the pending newEmail preference, and other kinds end a
 * verification by uploading the profile and logging a login. Each success also broadcasts the
 * profile update and shows a notice.
 */
package app.core;

import com.google.android.gms.tasks.OnFailureListener;

import a3.CompletionCallback;
import ee.ActionCallback;

public final class ProfileUpdateCallback implements ActionCallback, OnFailureListener {
  public final int kind;
  public final CompletionCallback resultCallback;

  public ProfileUpdateCallback(CompletionCallback resultCallback, int kind) {
    this.kind = kind;
    this.resultCallback = resultCallback;
  }

  @Override
  public void onFailure(Exception error) {
    resultCallback.onResult(null, error);
  }

  @Override
  public void onResult(Object response, Exception error) {
    switch (kind) {
      case 0:
        {
          if (error == null) {
            AppPreferences.remove("newEmail");
            ResortApp.broadcastAction(AccountManager.profileUpdatedAction);
            ResortApp.showWarning(
                "Email Changed", "Your email address was changed");
          }
          // This is reached on failure too, so resultCallback hears of every outcome, with the
          // error or null.
          resultCallback.onResult(null, error);
          break;
        }
      default:
        {
          if (error == null) {
            AppPreferences.remove("profile_needs_verification");
            // The verified new account's cloud profile is made at once, as a sign-up without
            // verification makes it (no failed look-up to announce).
            CloudApi.getInstance().uploadProfile(AccountManager.getInstance().profile, false);
            ResortApp.broadcastAction(AccountManager.profileUpdatedAction);
            ResortApp.logEvent(null, "login");
            ResortApp.showWarning(
                "Email Verified",
                "Your email address was verified and your account is set up");
          }
          resultCallback.onResult(null, error);
          break;
        }
    }
  }
}
