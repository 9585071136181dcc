/*
 * Checked exception for an unsupported format; its message is the text, a space, then the format.
 */
package app.audio;

public final class UnhandledFormatException extends Exception {
	public UnhandledFormatException(AudioFormat format) {
		this("Unhandled input format:", format);
	}

	public UnhandledFormatException(String message, AudioFormat format) {
		super(message + " " + format);
	}
}
