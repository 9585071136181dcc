package app.core;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.welriria.SNOWKING.R;

import model.ConfigDictionary;
import ee.ActionCallback;
import dialog.AlertBuilder;

public final class AuthCompleteListener2 implements OnCompleteListener {
  public final int kind;
  public final ActionCallback callback;
  public final ConfigDictionary cam;
  public final AccountManager owner;
  public final String value;

  public AuthCompleteListener2(
      final AccountManager owner,
      final String value,
      final ConfigDictionary cam,
      final ActionCallback callback,
      final int kind) {
    this.kind = kind;
    this.owner = owner;
    this.value = value;
    this.cam = cam;
    this.callback = callback;
  }

  @Override
  public final void onComplete(Task task) {
    switch (kind) {
      case 0:
        {
          ConfigDictionary profile = owner.profile;
          if (task.isSuccessful()) {
            profile.putString(value, "display_name");
            AppPreferences.putString2("firebaseID", profile.getKey());
            LeaderManager.getInstance()
                .updateProfile(
                    profile,
                    new ProfileStepCallback(
                        owner, cam, callback, 1));
          } else {
            owner.handleAuthError(task.getException(), callback);
          }
          break;
        }
      case 1:
        {
          ConfigDictionary profile = owner.profile;
          if (task.isSuccessful()) {
            profile.remove("password");
            AppPreferences.putString2("firebaseID", profile.getKey());
            cam.remove("password");
            owner.updateProfile2(cam, callback);
          } else {
            owner.handleAuthError(task.getException(), callback);
          }
          break;
        }
      default:
        {
          ConfigDictionary profile = owner.profile;
          if (task.isSuccessful()) {
            String message;
            if (ResortApp.configuration.contains("verifiesEmailAddress")) {
              AppPreferences.putString2("newEmail", value);
              message =
                  "Respond on this device to the email message to complete the change of address.";
            } else {
              profile.putString(value, "email_address");
              AppPreferences.putString2("firebaseID", profile.getKey());
              ResortApp.broadcastAction(AccountManager.profileUpdatedAction);
              message =
                  "Your email will be changed after you respond to the confirmation email.\n\nYou must then sign out and sign in again with your new credentials.";
            }
            AlertBuilder builder =
                new AlertBuilder(ResortApp.hostActivity, R.style.DialogTheme);
            AlertBuilder titled =
                builder.setTitle(
                    "Confirmation Email Sent To " + owner.auth.getCurrentUser().getEmail());
            titled.params.message = message;
            titled.setPositiveButton("OK", new SendEmailListener(owner, 2));
            // made before the remaining changes go out: their callback shows it once they are done
            owner.accountDialog = builder.create();
            cam.remove("email_address");
            owner.updateProfile2(cam, callback);
          } else {
            owner.handleAuthError(task.getException(), callback);
          }
        }
    }
  }
}
