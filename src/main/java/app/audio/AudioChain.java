/*
 * Pumps audio through the processors that were active at the last flush, in list order. Slot i of
 * outputBuffers holds the pending output of activeProcessors.get(i). queueInput feeds each stage
 * from the previous slot, and stage 0 from the caller, repeating passes until a pass moves no
 * bytes and yields no output. End of stream is handed down one stage at a time.
 */
package app.audio;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import lists.FixedList;

public final class AudioChain {
	public final FixedList processors;
	public final ArrayList activeProcessors;
	public ByteBuffer[] outputBuffers;
	public boolean ended;

	public AudioChain(FixedList processors) {
		this.processors = processors;
		this.activeProcessors = new ArrayList<>();
		// With zero slots getOutputIndex is -1, so queueInput does nothing until flush fills the
		// array.
		this.outputBuffers = new ByteBuffer[0];
		ended = false;
	}

	public final void flush() {
		this.activeProcessors.clear();
		this.ended = false;
		for (int i = 0; i < this.processors.size(); i++) {
			AudioProcessor audioProcessor = (AudioProcessor)this.processors.get(i);
			audioProcessor.flush();
			if (audioProcessor.isActive()) {
				this.activeProcessors.add(audioProcessor);
			}
		}
		this.outputBuffers = new ByteBuffer[this.activeProcessors.size()];
		// Each slot is seeded from the stage's getOutput, so no slot is null when queueInput reads
		// it.
		for (int i = 0; i <= this.getOutputIndex(); i++)
			this.outputBuffers[i] = ((AudioProcessor)this.activeProcessors.get(i)).getOutput();
	}

	public final int getOutputIndex() {
		return this.outputBuffers.length - 1;
	}

	public final boolean isEnded() {
		return this.ended &&
				((AudioProcessor)this.activeProcessors.get(this.getOutputIndex())).isEnded() &&
				!this.outputBuffers[this.getOutputIndex()].hasRemaining();
	}

	public final boolean hasActive() {
		return !this.activeProcessors.isEmpty();
	}

	public final void queueInput(ByteBuffer queuedInput) {
		boolean madeProgress = true;
		while (madeProgress) {
			madeProgress = false;
			// A stage is served only after its previous output is fully read, so pending bytes are
			// never replaced.
			for (int i = 0; i <= this.getOutputIndex(); i++)
				if (!this.outputBuffers[i].hasRemaining()) {
					ArrayList arrayList = this.activeProcessors;
					AudioProcessor audioProcessor = (AudioProcessor)arrayList.get(i);
					if (audioProcessor.isEnded()) {
						// The last stage has no successor; an earlier stage forwards end of stream
						// once it has ended and is drained.
						if (!this.outputBuffers[i].hasRemaining() && i < this.getOutputIndex()) {
							((AudioProcessor)arrayList.get(i + 1)).queueEndOfStream();
						}
						continue;
					}
					ByteBuffer byteBuffer = i > 0 ? this.outputBuffers[i - 1] :
							(queuedInput.hasRemaining() ? queuedInput :
							AudioProcessor.EMPTY_BUFFER);
					long inputRemaining = byteBuffer.remaining();
					audioProcessor.queueInput(byteBuffer);
					this.outputBuffers[i] = audioProcessor.getOutput();
					// Progress means this stage consumed bytes or produced output; a pass where
					// every stage takes 0 bytes and returns empty buffers ends the loop.
					madeProgress |= inputRemaining - byteBuffer.remaining() > 0L || this.outputBuffers[i].hasRemaining();
				}
		}
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof AudioChain)) {
			return false;
		}
		AudioChain that = (AudioChain)obj;
		FixedList thatList = that.processors;
		FixedList thisList = this.processors;
		if (thisList.size() != thatList.size()) {
			return false;
		}
		for (int i = 0; i < thisList.size(); i++)
			if (thisList.get(i) != thatList.get(i)) {
				return false;
			}
		return true;
	}

	@Override
	public final int hashCode() {
		return this.processors.hashCode();
	}
}
