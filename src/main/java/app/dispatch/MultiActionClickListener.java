/*
 * Runs one of five actions when a dialog button is tapped. The mode decides how target and extra
 * are cast. Mode 0 starts an Intent. Mode 1 sends a location-sharing invite as a push notification
 * to the devices in extra. Modes 2 and 3 cancel a pending delete at an IndexPath in the group list
 * or the group members screen. Any other mode deletes the member in extra from the target screen's
 * group.
 */
package app.dispatch;

import android.content.DialogInterface;
import android.content.Intent;

import app.core.CloudApi;
import app.core.PushManager;
import app.core.ResortApp;

import model.ConfigDictionary;
import model.JsonArray;
import model.NumberValue;

import com.welriria.SNOWKING.R;
import com.welriria.apis.GroupListController;
import com.welriria.apis.GroupMembersController;
import com.welriria.apis.IndexPath;

public final class MultiActionClickListener implements DialogInterface.OnClickListener
{
	public final int mode;
	public final Object target;
	public final Object extra;

	public MultiActionClickListener(Object _target, Object _extra, int _mode)
	{
		mode = _mode;
		target = _target;
		extra = _extra;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int id)
	{
		if (mode == 0)
			((BaseMainActivity)target).startActivity((Intent)extra);
		else if (mode == 1)
		{
			// The target must have currentUserInfo and selectedGroup set, or the getString calls
			// below fail.
			CloudApi leader = (CloudApi)target;
			String userName = leader.currentUserInfo.getString("display_name");
			String resortName = ResortApp.resortApi.getResortName();
			String groupName = leader.selectedGroup.getString("group_name");
			String message = userName + " has invited you to share your location at " + resortName + " with group “" + groupName + "”";
			// For example, with group_id 42 this gives "<scheme>://leaderboard/?sharedGroup=42",
			// which the notification opens.
			String link = ResortApp.appContext.getString(R.string.app_urlScheme) + "://leaderboard/?sharedGroup=" + leader.selectedGroup.getString("group_id");
			PushManager push = PushManager.getInstance();
			JsonArray devices = (JsonArray)extra;
			
			// With an empty device list nothing is sent and the tap has no effect.
			if (devices.items.size() > 0)
			{
				ConfigDictionary content = new ConfigDictionary();
				ConfigDictionary notification = new ConfigDictionary();
				JsonArray platforms = new JsonArray(2);
				
				// setString takes the value first and the key second, so the message is stored
				// under "en".
				content.setString(message, "en");
				platforms.add(new NumberValue(1));
				platforms.add(new NumberValue(3));
				// The notification is sent at once, and the send time does not follow each user's
				// time zone.
				notification.setString("now", "send_date");
				notification.setString("true", "ignore_user_timezone");
				notification.setObject("content", content);
				notification.setObject("devices", devices);
				notification.setObject("android_priority", new NumberValue(0));
				notification.setObject("platforms", platforms);
				notification.setString("Share Your Location", "ios_title");
				notification.setString("Share Your Location", "android_header");
				notification.setString(link, "link");
				
				JsonArray notifications = new JsonArray(1);
				notifications.add(notification);
				
				ConfigDictionary request = new ConfigDictionary();
				// Requests are signed with the PushManager's current auth token.
				request.setString(push.authToken, "auth");
				// resortApi.resort must hold a "pushCode" dictionary. If it is missing, getString
				// is called on null and throws.
				request.setString(((ConfigDictionary)ResortApp.resortApi.resort.get("pushCode")).getString("productionCode"), "application");
				request.setObject("notifications", notifications);
				
				ConfigDictionary body = new ConfigDictionary();
				body.setObject("request", request);
				push.sendRequest(body, "https://api.pushwoosh.com/json/1.3/createMessage");
			}
		}
		else if (mode == 2)
			((GroupListController)target).cancelDelete((IndexPath)extra);
		else if (mode == 3)
			((GroupMembersController)target).cancelDelete((IndexPath)extra);
		else
		{
            // The delete goes through the shared CloudApi instance, and the target supplies only
            // the group.
            CloudApi leader = CloudApi.getInstance();
            ConfigDictionary item = (ConfigDictionary)extra;

            leader.deleteGroupMembership(((GroupMembersController)target).group, item.getString("id"));
		}
	}
}
