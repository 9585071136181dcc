/*
 * Shows the members of one leaderboard group and lets the group's owner add members by email and
 * remove them with a swipe. onCreate finds the group in CloudApi's groupCache by the name passed
 * in the arguments and sets the filter and receiver for the members-updated broadcast. Rows come
 * from the group's "leadGroupMembers" array and are drawn by DetailRowHolder in mode 2. Adding
 * members posts to the bulk_add endpoint, removal first asks for confirmation in a dialog, and a
 * refresh fetches the group details again.
 */
package com.welriria.apis;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import app.core.CloudApi;
import app.core.ResortApp;
import model.JsonArray;
import model.StringValue;
import model.ConfigDictionary;
import com.welriria.SNOWKING.R;
import androidx.appcompat.app.AlertDialog;
import dialog.AlertBuilder;
import dialog.AlertParams;
import app.dispatch.PromptDialogListener;
import app.dispatch.MultiActionClickListener;
import app.dispatch.BaseMainActivity;

import java.util.Iterator;

public class GroupMembersController extends BaseListFragment {

    /**
     * Stays null when no cached group has the requested name. In that case there are no rows, and
     * the add item and footer are hidden.
     */
    public ConfigDictionary group;
    public TextView emailField;
    public final ControllerBroadcastReceiver groupReceiver = new ControllerBroadcastReceiver(this, 12);

    @Override
    public final boolean canEditItemAt(IndexPath indexPath) {
        ConfigDictionary item = (ConfigDictionary) ((JsonArray) this.group.get("leadGroupMembers")).get(indexPath.row);
        // Only the group owner may swipe, and never on another owner's row.
        return this.group.getBoolean("is_owner") && !item.getBoolean("is_owner");
    }

    @Override
    public final BaseRowHolder holderForType(int i) {
        return new DetailRowHolder(this, 2);
    }

    @Override
    public final int numberOfRowsInSection(int i) {
        ConfigDictionary param = this.group;
        if (param == null) {
            return 0;
        }
        // A group without a "leadGroupMembers" entry shows zero rows.
        JsonArray memberships = (JsonArray) param.get("leadGroupMembers");
        if (memberships != null) {
            return memberships.items.size();
        }
        return 0;
    }

    @Override
    public final int numberOfSections() {
        return 1;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // result of picking a contact's email address
        if (requestCode == 121 && resultCode == Activity.RESULT_OK) {
            Cursor cursor = null;
            try {
                cursor = this.host.getContentResolver().query(intent.getData(), new String[]{"display_name", "data1"}, null, null, null);
                int columnIndex = cursor.getColumnIndex("data1");
                cursor.moveToFirst();
                addMembersByEmail(cursor.getString(columnIndex));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        CloudApi leaderManager = CloudApi.getInstance();
        String groupName = this.args.getString("groupName");
        // find the group whose name was passed in the arguments
        Iterator<ConfigDictionary> it = leaderManager.groupCache.items.iterator();
        // Stops at the first group whose name matches.
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            ConfigDictionary next = it.next();
            if (next.getString("group_name").equals(groupName)) {
                this.group = next;
                break;
            }
        }
        this.lFilter = new IntentFilter(CloudApi.ACTION_LEADER_GROUP_MEMBERS_UPDATED);
        this.lReceiver = this.groupReceiver;
        this.isGrouped = true;
        footersEnabled(true);
        refreshEnabled(true);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menu.clear();
        menuInflater.inflate(R.menu.leaderboard_group_member, menu);
        // The add-member item is removed unless the group exists and the current user owns it.
        if (this.group == null || !this.group.getBoolean("is_owner")) {
            menu.removeItem(R.id.leaderGroupMember);
        }
        this.host.tintMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.leaderGroupMember) {
            View view = this.host.getLayoutInflater().inflate(R.layout.alert_addressview, null);
            TextView message = view.findViewById(R.id.message);
            // emailField is replaced each time the dialog is built.
            emailField = view.findViewById(R.id.phone);
            message.setText("Enter the member's email address");
            emailField.setHint("Email address");
            emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            AlertBuilder alertDialogBuilder = new AlertBuilder(this.host, R.style.DialogTheme);
            AlertBuilder titledBuilder = alertDialogBuilder.setView(view).setTitle("Add A Group Member");
            titledBuilder.setPositiveButton("Add", new ContactPickDialogListener(this, 1));
            titledBuilder.setNegativeButton("Cancel", new PromptDialogListener(21));
            ContactPickDialogListener contactPickDialogListener = new ContactPickDialogListener(this, 0);
            AlertParams alertParams = titledBuilder.params;
            // The neutral button is set directly on the builder's params as "Find in Contacts",
            // handled by ContactPickDialogListener kind 0, while Add uses kind 1.
            alertParams.neutralButtonText = "Find in Contacts";
            alertParams.neutralButtonListener = contactPickDialogListener;
            AlertDialog dialog = alertDialogBuilder.create();
            dialog.setOnShowListener(new DialogShowListener(this, 2));
            this.host.showDialog(dialog, "GroupMemberAlert", false, false);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    public final void addMembersByEmail(String email) {
        JsonArray jsonArray = new JsonArray(1);
        StringValue coordinate = new StringValue(email);
        jsonArray.add(coordinate);
        CloudApi leaderManager = CloudApi.getInstance();
        ConfigDictionary group = this.group;
        // The body is {"member_emails": [email]}, a one-element list, sent to the group's bulk_add
        // endpoint.
        ConfigDictionary body = new ConfigDictionary();
        body.put("member_emails", jsonArray);
        leaderManager.sendRequest(body,
                util.StringUtils.concat("resorts/", ResortApp.resortApi.getResortId(), "/user_groups/",
                        group.getString("group_id"), "/user_group_memberships/bulk_add"), "POST");
    }

    @Override
    public final void removeItemAt(IndexPath indexPath) {
        ConfigDictionary item = (ConfigDictionary) ((JsonArray) this.group.get("leadGroupMembers")).get(indexPath.row);
        AlertBuilder alertDialogBuilder = new AlertBuilder(this.host, R.style.DialogTheme);
        AlertBuilder titledBuilder = alertDialogBuilder.setTitle("Really remove " + item.getString("display_name") + " from group?");
        titledBuilder.params.iconId = R.drawable.ic_dialog_alert;
        // Remove passes the member dictionary on, and Cancel passes the indexPath.
        titledBuilder.setPositiveButton("Remove", new MultiActionClickListener(this, item, 4));
        titledBuilder.setNegativeButton("Cancel", new MultiActionClickListener(this, indexPath, 3));
        this.host.showDialog(alertDialogBuilder.create(), "RemoveMemberAlert", false, false);
    }

    @Override
    public final void startRefresh() {
        CloudApi.getInstance().fetchGroupDetails(this.group, new ResultCallback(this, 2));
    }

    @Override
    public final void tappedAt(IndexPath indexPath) {
    }

    @Override
    public final String titleForFooterInSection(int i) {
        if (this.group != null && this.group.getBoolean("is_owner")) {
            return "Tap + to add a member. Swipe to remove a member.";
        }
        return null;
    }

    @Override
    public final int viewTypeAt(IndexPath indexPath) {
        // The section number is the view type, and with a single section it is always 0.
        return indexPath.section;
    }
}
