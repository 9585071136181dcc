/*
 * Lists the signed-in user's groups, for location sharing or the leaderboard as sharingMode
 * chooses, below a section of account preference rows. Section 0 holds headerRowCount preference
 * rows whose positions onCreate assigns to shareRow and hideNameRow, and section 1 mirrors
 * CloudApi's groupCache, which startRefresh fetches with ResultCallback kind 1 to end the refresh.
 * onCreate also sets lFilter and lReceiver, naming the broadcasts this screen listens for. Swiping
 * a group asks for confirmation first, tapping one opens its member list, and the options menu
 * creates a group or shows help. On destroy, sharing mode may remind the user to allow
 * notifications.
 */
package com.welriria.apis;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import app.core.AccountManager;
import app.core.AppPreferences;
import app.core.ConfigUtils;
import app.core.CloudApi;
import app.core.ResortApp;
import model.ConfigDictionary;
import app.dispatch.PromptDialogListener;
import app.dispatch.MultiActionClickListener;
import app.notify.NotificationHelper;
import results.FragmentResultHandler;
import dialog.AlertBuilder;
import dialog.AlertParams;
import androidx.appcompat.app.AlertDialog;

import com.welriria.SNOWKING.R;

import java.util.Date;

public class GroupListController extends BaseListFragment {
	
	public final ControllerBroadcastReceiver reloadReceiver = new ControllerBroadcastReceiver(this, 11);
	
	public final FragmentResultHandler choiceListener = new FragmentResultHandler(6);
	
	public int shareRow;
	public int hideNameRow;
	/**
	 * Count of preference rows in section 0, grown in onCreate as shareRow and hideNameRow are
	 * handed out.
	 */
	public int headerRowCount;
	/**
	 * Must be set before onCreate, which reads it to decide whether a hide-name row exists; it
	 * also picks footer texts, the help page and the notification reminder.
	 */
	public boolean sharingMode;
	public EditText groupNameField;
	
	@Override
	public final int numberOfSections() {
		return 2;
	}
	
	@Override
	public final int numberOfRowsInSection(int section) {
		// Section 1 is empty until groupCache has been fetched.
		if(section == 0)
			return headerRowCount; // share location + hide name
		else if(CloudApi.getInstance().groupCache != null)
			return CloudApi.getInstance().groupCache.items.size();
		return 0;
	}
	
	@Override
	public final int viewTypeAt(IndexPath indexPath) {
		// The section number doubles as view type: 0 gives a detail row for preferences, 1 a
		// checkbox row for a group.
		return indexPath.section;
	}
	
	@Override
	public final BaseRowHolder holderForType(int viewType) {
		if(viewType == 0)
			return new DetailRowHolder(this, 1);
		else // groupCell
			return new CheckboxRowHolder(this);
	}
	
	@Override
	public final String titleForHeaderInSection(int section) {
		if(section == 1)
			return "Groups I Belong to";
		else
			return null;
	}
	
	@Override
	public final String titleForFooterInSection(int section) {
		// group membership tips
		//
		String tip = "";
		String guest = null;
		// Only sharing mode prefixes the group tip with how to toggle sharing; the signed-out text
		// also differs by mode.
		if(sharingMode) {
			tip = "To turn group sharing on or off, tap the group's menu item on the Trail Map screen.\n\n";
			guest = "Sign in to view or manage location-sharing groups.";
		}
		else {
			guest = "Sign in to view or manage leaderboard groups.";
		}
		
		if(section == 1) {
			String result = null;
			// With no userExternalId the user counts as signed out and gets the sign-in text even
			// when groups are cached.
			if(CloudApi.getInstance().userExternalId == null)
				result = guest;
			else if(CloudApi.getInstance().groupCache != null && CloudApi.getInstance().groupCache.items.size() > 0)
				result = tip + "To view and manage group membership, tap the group item.\n\n"
					+ "Swipe to delete a group you own (\u25CF), or to remove yourself from a group owned by someone else (\u25CB)."; 
			else if(sharingMode)
				result = "Tap + to create a group for sharing locations.";
			else
				result = "Tap + to create a leaderboard group.";
			return result;
		}
		return null;
	}
	
	@Override
	public final boolean canEditItemAt(IndexPath indexPath) {
		// Only group rows can be swiped; preference rows cannot.
		if(indexPath.section == 1)
			return true;
		return false;
	}
	
	@Override
	public final void removeItemAt(IndexPath indexPath) {
		// unsubscribe (if owner: delete) group after confirmation 
		//
        ConfigDictionary group = (ConfigDictionary) CloudApi.getInstance().groupCache.get(indexPath.row);

        String title = null;
        String message = null;
        String buttonTitle = null;
        // Owners delete the whole group while other members only remove themselves; texts and
        // button title follow is_owner.
        if(group.getBoolean("is_owner") == true) {
            title = "Really delete group " + group.getString("group_name") + "?";
            message = "All members will be removed from the group.";
            buttonTitle = "Delete";
        }
        else {
            title = "Really remove yourself from group " + group.getString("group_name") + "?";
            message = "To rejoin you must be invited.";
            buttonTitle = "Remove";
        }

        AlertBuilder builder = new AlertBuilder(host, R.style.DialogTheme);
        AlertBuilder titledBuilder = builder.setTitle(title);
        AlertParams params = titledBuilder.params;
        params.message = message;
        params.iconId = R.drawable.ic_dialog_alert;
        // The confirm listener is given the group, the cancel listener the index path of the
        // swiped row.
        titledBuilder.setPositiveButton(buttonTitle, new AlertClickListener(group, 3));
        titledBuilder.setNegativeButton("Cancel", new MultiActionClickListener(this, indexPath, 2));
        host.showAlertDialog(builder.create(), "ManageGroupAlert", false, false);
	}

    @Override
    public final void tappedAt(IndexPath indexPath) {
		if(indexPath.section == 0) { // prefs
			// shareRow is -1 when the cloud is in use, so no row index matches it.
			if(indexPath.row == shareRow) {
				AccountManager.getInstance().showManageAccount(host, false);
			}
			else if(indexPath.row == hideNameRow) {
				// The hide-name choice needs a signed-in user; its options come from the stored
				// leaderboardHideName XML.
				if(CloudApi.getInstance().userExternalId != null) {
					ConfigDictionary params = (ConfigDictionary) AppPreferences.getStoredXml("leaderboardHideName");
					ListDialogFragment dialog = new ListDialogFragment(params, null);
					host.showDialogFragment(dialog, "dialog");
				}
				else
					ResortApp.showWarning("Leaderboard Display", "You must be signed in to change display properties.");
			}
		}
		else { // group selected
			// The group's name serves both as page title and as the groupName argument of the
			// member list.
			String groupName = ((ConfigDictionary) CloudApi.getInstance().groupCache.get(indexPath.row)).getString("group_name");
			BaseListFragment controller = new GroupMembersController();
			controller.args.putString("pageTitle", groupName);
			controller.args.putString("groupName", groupName);
			host.showFragment(controller);
		}
    }
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Group, member, user info, auth change and error broadcasts all go to reloadReceiver
		// through lFilter and lReceiver.
		lFilter = new IntentFilter(CloudApi.ACTION_LEADER_GROUPS_UPDATED);
		lFilter.addAction(CloudApi.ACTION_LEADER_GROUP_MEMBERS_UPDATED);
		lFilter.addAction(CloudApi.ACTION_GROUP_MEMBER_STATUS_CHANGED);
		lFilter.addAction(AccountManager.fireAuthChangedAction);
		lFilter.addAction(CloudApi.ACTION_LEADER_USER_INFO_UPDATED);
		lFilter.addAction(CloudApi.ACTION_LEAD_USER_UPDATED);
		lFilter.addAction(CloudApi.ACTION_LEADER_ERROR);
		
		lReceiver = reloadReceiver;
		
		isGrouped = true;
		footersEnabled(true);
		refreshEnabled(true);
		
		ConfigUtils.colorFromHex("#3bb440"); // green
		ConfigUtils.colorFromHex("#e54027"); // red
				
		// listen for choice list results
		getParentFragmentManager().setFragmentResultListener("ChoiceListController", this, choiceListener);
		
		// Row indices are handed out in order: without cloud and outside sharing mode shareRow is
		// 0, hideNameRow 1 and headerRowCount 2; with cloud in sharing mode section 0 has no rows.
		if(ResortApp.useCloud)
			shareRow = -1;
		else
			shareRow = headerRowCount++;

		if(!sharingMode)
			hideNameRow = headerRowCount++;
	}
	
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
    	
    	int id = item.getItemId();
		if(id == R.id.leaderGroup)
        {
    		// Creating a group requires sign-in, shown by a non-null userExternalId.
    		if(CloudApi.getInstance().userExternalId != null)
    			showNameDialog();
    		else
    			ResortApp.showWarning("Cannot Create Group", "You must be signed-in to create a group.");
    		return true;
        }
		else if(id == R.id.leaderGroupInfo)
		{
			// The help page is a bundled asset chosen by mode.
			WebViewController controller = (sharingMode)
				?  WebViewController.newInstance("file:///android_asset/help/Sharing.html", "Location Sharing")
				:  WebViewController.newInstance("file:///android_asset/help/Leaderboard_group.html", "Leaderboard");
			host.showDialogWithBackStack(controller, "groupInfo");			
			return true;
		}
    	
    	return super.onOptionsItemSelected(item);
    }
    
    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items inflated earlier out of this screen's menu.
        menu.clear();
        inflater.inflate(R.menu.leaderboard_group, menu);
        host.styleOptionsMenu(menu);
    }
	
	@Override
	public final void onStart() {
		super.onStart();
		ResortApp.logScreenView("Activity", (sharingMode) ? "Manage groups (sharing)" : "Manage groups (leaderboard)");
	}
	
	@Override
	public final void onPause() {
		// Each pause posts an empty result under the LeaderDetailController key for any listener
		// registered on it.
		getParentFragmentManager().setFragmentResult("LeaderDetailController", new Bundle());							
		super.onPause();
	}
	
	@Override
	public final void onDestroy() {
		super.onDestroy();
		
		// remind about disabled sharing notifications
		//
		NotificationChannel channel = NotificationHelper.getChannelManager().getNotificationChannel(".tracking");
		// The reminder needs sharing mode, at least one cached group, and notifications blocked
		// app-wide or on the .tracking channel at importance NONE; a missing channel only counts
		// through the app-wide check.
		if(sharingMode && CloudApi.getInstance().groupCache != null && CloudApi.getInstance().groupCache.items.size() > 0
				&& (!NotificationHelper.getChannelManager().areNotificationsEnabled()
				|| channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE)) {
				
			Date remindTime = AppPreferences.getDate("showSharingNotifications");
			// No stored date means no earlier reminder; otherwise the reminder waits until the
			// stored date has passed.
			if(remindTime == null || remindTime.before(new Date())) {
				
				AlertBuilder builder = new AlertBuilder(host, R.style.DialogTheme);
				builder.params.iconId = R.drawable.ic_dialog_alert;
				AlertBuilder titledBuilder = builder.setTitle("Sharing Notifications");
				AlertParams params = titledBuilder.params;
				params.message = "To be alerted when the first share starts for a group, allow the app to show notifications (recommended).";
				params.iconId = R.mipmap.ic_launcher;
				titledBuilder.setPositiveButton("Configure…", new DialogActionListener(this, 0));
				titledBuilder.setNegativeButton("Not Now", new PromptDialogListener(20));
				host.showAlertDialog(builder.create(), "ShareNoteAlert", false, true);

				// postpone the next reminder
				long reminderTimeout = System.currentTimeMillis() + (ResortApp.dayMillis * 2L);
				// Whichever button is pressed, the next reminder is postponed to two dayMillis
				// from now.
				Date reminderDate = new Date(reminderTimeout);
				AppPreferences.putDate("showSharingNotifications", reminderDate);
			}
		}
	}
	
	private void showNameDialog() {
		LayoutInflater inflater = host.getLayoutInflater();
		View view = inflater.inflate(R.layout.alert_nameview, null);
		
		// create input alert
		AlertBuilder builder = new AlertBuilder(host, R.style.DialogTheme);
		AlertBuilder titledBuilder = builder.setView(view).setTitle("New Group");
		titledBuilder.params.message = "Enter the name of the group";
		titledBuilder.setPositiveButton("Create", new DialogActionListener(this, 1));
		titledBuilder.setNegativeButton("Cancel", new PromptDialogListener(19));
        AlertDialog alert = builder.create();
        
    	// Stored on the controller, which the show and Create listeners receive, so the entered
    	// name stays reachable after this method returns.
    	groupNameField = (EditText) view.findViewById(R.id.groupName);
    	groupNameField.setHint("minimum 6 characters");
    	// Input is plain text with the first letter of each sentence capitalized.
    	groupNameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    	alert.setOnShowListener(new DialogShowListener(this, 1));
		
		host.showAlertDialog(alert, "GroupNameAlert", false, true);
	}
	
    /**
     * ResultCallback kind 1 ends the refresh, then reloads the list on success or shows the error.
     */
    @Override
	public final void startRefresh() {
		// groupCache update
		
    	CloudApi.getInstance().fetchGroupMemberships(new ResultCallback(this, 1));
	}
}
