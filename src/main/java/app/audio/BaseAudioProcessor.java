/*
 * Supplies format and buffer bookkeeping for audio processors. configure stores the input format
 * and asks onConfigure for the output format, and the processor counts as active whenever that
 * result is not NOT_SET. Subclasses write into the buffer from replaceOutputBuffer, which stays
 * the pending output until getOutput hands it over once. flush clears pending output and end
 * state, and reset also drops the buffer and every format.
 */
package app.audio;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class BaseAudioProcessor implements AudioProcessor {
	public AudioFormat inputFormat;
	public AudioFormat outputFormat;
	/**
	 * flush copies the configured input and output formats into these.
	 */
	public AudioFormat pendingInputFormat;
	public AudioFormat pendingOutputFormat;
	public ByteBuffer buffer;
	public ByteBuffer outputBuffer;
	public boolean inputEnded;

	public BaseAudioProcessor() {
		ByteBuffer byteBuffer = AudioProcessor.EMPTY_BUFFER;
		this.buffer = byteBuffer;
		this.outputBuffer = byteBuffer;
		AudioFormat notSet = AudioFormat.NOT_SET;
		this.inputFormat = notSet;
		this.outputFormat = notSet;
		this.pendingInputFormat = notSet;
		this.pendingOutputFormat = notSet;
	}

	@Override
	public boolean isEnded() {
		// The buffer is compared by identity, so output that was fully read but never taken
		// through getOutput still counts as unfinished.
		return this.inputEnded && this.outputBuffer == AudioProcessor.EMPTY_BUFFER;
	}

	@Override
	public ByteBuffer getOutput() {
		ByteBuffer byteBuffer = this.outputBuffer;
		this.outputBuffer = AudioProcessor.EMPTY_BUFFER;
		return byteBuffer;
	}

	@Override
	public final AudioFormat configure(AudioFormat inputFormat) throws UnhandledFormatException {
		this.inputFormat = inputFormat;
		this.outputFormat = this.onConfigure(inputFormat);
		// isActive can be overridden, so an inactive processor reports NOT_SET even if onConfigure
		// returned a format.
		return this.isActive() ? this.outputFormat : AudioFormat.NOT_SET;
	}

	@Override
	public final void queueEndOfStream() {
		this.inputEnded = true;
		this.onQueueEndOfStream();
	}

	@Override
	public final void flush() {
		this.outputBuffer = AudioProcessor.EMPTY_BUFFER;
		this.inputEnded = false;
		this.pendingInputFormat = this.inputFormat;
		this.pendingOutputFormat = this.outputFormat;
		this.onFlush();
	}

	public void onFlush() {
	}

	public void onQueueEndOfStream() {
	}

	public void onReset() {
	}

	@Override
	public boolean isActive() {
		return this.outputFormat != AudioFormat.NOT_SET;
	}

	public final ByteBuffer replaceOutputBuffer(int minOutputBufferSize) {
		// A 4096-byte buffer asked for 1024 is reused, with its limit back at 4096. Asked for
		// 8192, it is replaced by a direct buffer in native byte order.
		if (this.buffer.capacity() < minOutputBufferSize) {
			this.buffer = ByteBuffer.allocateDirect(minOutputBufferSize).order(
					ByteOrder.nativeOrder());
		} else {
			((Buffer)this.buffer).clear();
		}
		this.outputBuffer = this.buffer;
		return this.buffer;
	}

	@Override
	public final void reset() {
		ByteBuffer byteBuffer = AudioProcessor.EMPTY_BUFFER;
		this.outputBuffer = byteBuffer;
		this.inputEnded = false;
		this.buffer = byteBuffer;
		AudioFormat notSet = AudioFormat.NOT_SET;
		this.inputFormat = notSet;
		this.outputFormat = notSet;
		this.pendingInputFormat = notSet;
		this.pendingOutputFormat = notSet;
		this.onReset();
	}

	public abstract AudioFormat onConfigure(AudioFormat inputAudioFormat) throws UnhandledFormatException;
}
