/* Stand-in for the Pushwoosh SDK's received push (see com.pushwoosh.Pushwoosh): its header, text and link. */
package com.pushwoosh.notification;

public final class PushMessage {
	private final String header;
	private final String message;
	private final String link;

	public PushMessage(String header, String message, String link) {
		this.header = header;
		this.message = message;
		this.link = link;
	}

	public String getHeader() {
		return header;
	}

	public String getMessage() {
		return message;
	}

	public String getLink() {
		return link;
	}
}
