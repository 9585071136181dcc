/*
 * Handles the completion of one account change and then resumes the rest of the profile update.
 * Kind 0 follows a display-name change, 1 a password change, and any other kind an email change.
 * In each case a failed task goes to owner.handleAuthError with the caller's callback, and nothing
 * else is changed. On success the local profile is updated, and the finished key eventually leaves
 * changes before owner.updateProfile runs again, so the step is not repeated.
 */
package app.core;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.welriria.SNOWKING.R;

import model.ConfigDictionary;
import ee.ActionCallback;
import dialog.AlertBuilder;

public final class ProfileChangeListener implements OnCompleteListener {
  public final int kind;
  public final ActionCallback callback;
  public final ConfigDictionary changes;
  public final AccountManager owner;
  public final String value;

  public ProfileChangeListener(
      final AccountManager owner,
      final String value,
      final ConfigDictionary changes,
      final ActionCallback callback,
      final int kind) {
    this.kind = kind;
    this.owner = owner;
    this.value = value;
    this.changes = changes;
    this.callback = callback;
  }

  @Override
  public final void onComplete(Task task) {
    switch (kind) {
      case 0:
        {
          ConfigDictionary profile = owner.profile;
          if (task.isSuccessful()) {
            // putString takes the value first and the key second; here value is the new display
            // name.
            profile.putString(value, "display_name");
            // The profile is saved as XML under firebaseID, so the new name is kept locally before
            // the cloud call.
            AppPreferences.putString("firebaseID", profile.toXml());
            // The cloud copy is updated next. ProfileStepCallback kind 1 then removes display_name
            // from changes and calls updateProfile again.
            CloudApi.getInstance()
                .updateProfile(
                    profile,
                    new ProfileStepCallback(
                        owner, changes, callback, 1));
          } else {
            owner.handleAuthError(task.getException(), callback);
          }
          break;
        }
      case 1:
        {
          ConfigDictionary profile = owner.profile;
          if (task.isSuccessful()) {
            // The password leaves both the saved profile and changes, so it is not persisted and
            // the next updateProfile pass does not repeat it.
            profile.remove("password");
            AppPreferences.putString("firebaseID", profile.toXml());
            changes.remove("password");
            owner.updateProfile(changes, callback);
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
            // With verifiesEmailAddress configured, the profile keeps its old address and the new
            // one waits in newEmail. Otherwise the address is stored in the profile, and
            // profileUpdatedAction is broadcast at once.
            if (ResortApp.configuration.containsKey("verifiesEmailAddress")) {
              AppPreferences.putString("newEmail", value);
              message =
                  "Respond on this device to the email message to complete the change of address.";
            } else {
              profile.putString(value, "email_address");
              AppPreferences.putString("firebaseID", profile.toXml());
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
            // email_address leaves changes before the next pass; without this the email step would
            // start again.
            changes.remove("email_address");
            owner.updateProfile(changes, callback);
          } else {
            owner.handleAuthError(task.getException(), callback);
          }
        }
    }
  }
}
