package app.core;

/**
 * One known error of the cloud API: the text the server's "error" contains, and the title and
 * message shown for it.
 */
public final class ErrorEntry {
	public final String text;
	public final String title;
	public final String message;

	public ErrorEntry(String text, String title, String message) {
		this.text = text;
		this.title = title;
		this.message = message;
	}
}
