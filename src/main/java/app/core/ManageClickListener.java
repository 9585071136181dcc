/*
 * Acts on the tapped row of the manage-account list by its index. Rows 0 and 2 hand off to a
 * profile dialog fragment and to owner.showDeleteAccount. Row 1 builds its own confirmation alert,
 * whose positive button passes the sign-out to AuthDialogListener kind 1.
 */
package app.core;

import android.content.DialogInterface;

import com.welriria.SNOWKING.R;
import com.welriria.apis.ProfileDialogFragment;

import app.dispatch.BaseMainActivity;
import app.dispatch.CancelListener;
import dialog.AlertBuilder;

/**
 * The rows of the "Manage Account" list: 0 opens the account settings, 1 asks before signing out,
 * 2 asks before deleting the account.
 */
public final class ManageClickListener implements DialogInterface.OnClickListener {
	public final AccountManager owner;
	public final BaseMainActivity activity;
	public final int kind;

	public ManageClickListener(AccountManager owner, BaseMainActivity activity, int kind) {
		this.owner = owner;
		this.activity = activity;
		this.kind = kind;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any index other than 0 or 1 falls to default, so deleting is what every other row does.
		switch (which) {
			case 0:
				activity.showDialogFragment(ProfileDialogFragment.newInstance(true), "profileDialog");
				break;
			case 1: {
				AlertBuilder builder = new AlertBuilder(activity, R.style.DialogTheme).setTitle(AccountManager.ACCOUNT_OPTIONS[1]);
				// The question names the account's email_address taken from owner.profile.
				builder.params.message = "Sign out of " + owner.profile.optString("email_address") + "?";
				builder.setPositiveButton("Sign Out", new AuthDialogListener(owner, 1));
				// Cancel gets CancelListener kind 3, so nothing is signed out unless Sign Out is
				// pressed.
				builder.setNegativeButton("Cancel", new CancelListener(3));
				activity.showAlertDialog(builder.create(), "ProfileActionAlert", false, false);
				break;
			}
			default:
				owner.showDeleteAccount(activity);
				break;
		}
	}
}
