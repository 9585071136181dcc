/* Stand-in for the Pushwoosh SDK's received push (see com.pushwoosh.Pushwoosh): its text and link. */
package com.pushwoosh.notification;

public final class PushMessage {
	private final String message;
	private final String link;

	public PushMessage(String message, String link) {
		this.message = message;
		this.link = link;
	}

	public String getMessage() {
		return message;
	}

	public String getLink() {
		return link;
	}
}
