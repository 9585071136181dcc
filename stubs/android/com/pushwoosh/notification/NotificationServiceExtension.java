/*
 * Stand-in for the Pushwoosh SDK's hook for received pushes (see com.pushwoosh.Pushwoosh): the SDK
 * calls onMessageReceived with each push; returning true means the app showed it itself. When the
 * user opens a push, the SDK calls startActivityForPushMessage (here it only returns).
 */
package com.pushwoosh.notification;

public abstract class NotificationServiceExtension {
	public abstract boolean onMessageReceived(PushMessage message);

	protected void startActivityForPushMessage(PushMessage message) {
	}
}
