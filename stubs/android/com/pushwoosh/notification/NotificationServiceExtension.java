/*
 * Stand-in for the Pushwoosh SDK's hook for received pushes (see com.pushwoosh.Pushwoosh): the SDK
 * calls onMessageReceived with each push; returning true means the app showed it itself.
 */
package com.pushwoosh.notification;

public abstract class NotificationServiceExtension {
	public abstract boolean onMessageReceived(PushMessage message);
}
