/*
 * Builds one platform AudioFocusRequest from its inputs at construction and keeps those inputs for
 * equality.
 */
package app.audio;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.os.Handler;

import java.util.Objects;

import media.PlaybackAttributes;
import playback.FocusListener;

public final class FocusRequest {
	public final int streamType;
	public final FocusListener listener;
	public final Handler handler;
	public final PlaybackAttributes attributes;
	public final AudioFocusRequest focusRequest;

	public FocusRequest(int streamType, FocusListener listener, Handler handler, PlaybackAttributes attributes) {
		this.streamType = streamType;
		this.handler = handler;
		this.attributes = attributes;
		this.listener = listener;
		// streamType fills the builder's focus-gain argument, and the listener is called on the
		// given handler.
		this.focusRequest = new AudioFocusRequest.Builder(streamType)
				.setAudioAttributes((AudioAttributes)attributes.getPlatformAttributes().audioAttributes)
				.setWillPauseWhenDucked(false)
				.setOnAudioFocusChangeListener(listener, handler)
				.build();
	}

	@Override
	public final boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof FocusRequest)) {
			return false;
		}
		FocusRequest request = (FocusRequest)other;
		// The built focusRequest is left out of the comparison. listener uses equals directly,
		// while handler and attributes are compared null-tolerantly.
		return (this.streamType == request.streamType) &&
				(this.listener.equals(request.listener)) &&
				(Objects.equals(this.handler, request.handler)) &&
				(Objects.equals(this.attributes, request.attributes));
	}

	@Override
	public final int hashCode() {
		// Hashes the same four fields that equals compares, plus a constant false, so equal
		// requests hash alike.
		return Objects.hash(new Object[] { Integer.valueOf(this.streamType), this.listener, this.handler, this.attributes, Boolean.FALSE });
	}
}
