/*
 * Handles a button press on a dialog for a group list, doing one of two things chosen by the
 * action code fixed at construction. Code 0 opens the system notification settings for this app's
 * package, and any other code reads the name typed into the owner's groupNameField and POSTs it to
 * the current resort's user_groups endpoint through the shared CloudApi instance.
 */
package com.welriria.apis;

import android.content.DialogInterface;
import android.content.Intent;

import app.core.CloudApi;
import app.core.ResortApp;
import model.ConfigDictionary;

public final class DialogActionListener implements DialogInterface.OnClickListener {

	public final int						action;
	public final GroupListController	host;

	public DialogActionListener( GroupListController owner, int action ) {
		this.action = action;
		this.host = owner;
	}

	@Override
	public final void onClick( DialogInterface dialog, int which ) {

		switch ( this.action ) {

		case 0:{

				Intent intent = new Intent();
				BaseListFragment	controller = this.host;

				intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
				intent.putExtra("android.provider.extra.APP_PACKAGE", controller.host.getPackageName());
				controller.host.startActivity(intent);
			}

			break;

		default:{

				CloudApi		manager = CloudApi.getInstance();
				String				groupName = this.host.groupNameField.getText().toString();

			ConfigDictionary entry = new ConfigDictionary();

			entry.putString(groupName, "name");

			ConfigDictionary request = new ConfigDictionary();

			// The group fields are nested under "user_group", so the request body is a single-key
			// dictionary wrapping them.
			request.putDictionary("user_group", entry);

			manager.sendRequest(request, util.StringUtils.concat("resorts/", ResortApp.resortApi.getResortId(), "/user_groups"), "POST");
			}
		}
	}
}
