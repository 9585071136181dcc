/*
 * Time-stretches interleaved 16-bit frames by pitch-synchronous overlap-add, then resamples them
 * linearly to change pitch and output rate. processStreamInput reads inputFrames frames from
 * inputBuffer and searches each block for a pitch period with an average magnitude difference
 * search. It then blends away or repeats one period at a time, and moves leftover frames to the
 * front for the next call. New output frames then pass through resampleBuffer, with resampleIndex
 * and outputIndex carrying the interpolation phase between calls.
 */
package app.audio;

import java.util.Arrays;

import util.Check;

/**
 * Changes the speed and pitch of interleaved 16-bit audio.
 */
public final class Sonic {
        private static final int SONIC_MIN_PITCH = 65;
        private static final int SONIC_MAX_PITCH = 400;
        /**
         * Sample rates above this are searched first on averages of sampleRate / 4000 frames.
         */
        private static final int AMDF_FREQ = 4000;

        /**
         * Counts here are frames; each frame is numChannels interleaved shorts in the arrays
         * below.
         */
        public int inputFrames;
        public int outputFrames;
        /**
         * Frames in resampleBuffer awaiting rate conversion; the last one is kept back as the
         * right neighbour for the next interpolation.
         */
        public int resampleFrames;
        /**
         * resampleIndex counts input frames and outputIndex counts output frames within one
         * resampling cycle; both return to 0 together.
         */
        public int resampleIndex;
        public int outputIndex;
        /**
         * Frames still to copy unchanged before the next pitch search. It is set only when rate is
         * at least 0.5 and below 2.
         */
        public int pendingSamples;
        /**
         * lastPeriod holds the previous raw search result, not the period that was actually used.
         */
        public int lastPeriod;
        public int lastMinDiff;
        /**
         * Average per-frame differences of the best and worst periods from the latest
         * findPitchPeriod call.
         */
        public int minDiff;
        public int maxDiff;
        /**
         * The fractional frame left by rounding, added into the next count so output lengths do
         * not drift.
         */
        public double carry;
        public final int sampleRate;
        public final int numChannels;
        public final float speed;
        public final float pitch;
        /**
         * Input rate over output rate: 24000 in and 48000 out gives 0.5.
         */
        public final float sampleRateRatio;
        public final int minPeriod;
        public final int maxPeriod;
        public final int maxRequired;
        /**
         * Holds one value per position, averaged over channels, so it needs no numChannels factor.
         */
        public final short[] downsampledInput;
        public short[] inputBuffer;
        public short[] outputBuffer;
        public short[] resampleBuffer;

        /**
         * Creates a sonic stream.
         *
         * @param sampleRate The sample rate of the input in Hz.
         * @param numChannels The number of channels of the input.
         * @param speed The playback speed.
         * @param pitch The playback pitch.
         * @param outputSampleRate The sample rate of the output in Hz.
         */
        public Sonic(int sampleRate, int numChannels, float speed, float pitch, int outputSampleRate) {
                this.sampleRate = sampleRate;
                this.numChannels = numChannels;
                this.speed = speed;
                this.pitch = pitch;
                this.sampleRateRatio = sampleRate / (float) outputSampleRate;
                // Periods in frames for pitches from 400 down to 65 Hz; at 44100 Hz minPeriod is
                // 110 and maxPeriod is 678.
                this.minPeriod = sampleRate / SONIC_MAX_PITCH;
                this.maxPeriod = sampleRate / SONIC_MIN_PITCH;
                // A search compares up to maxPeriod frames with the next maxPeriod frames, so 1356
                // frames are needed at 44100 Hz.
                this.maxRequired = 2 * maxPeriod;
                this.downsampledInput = new short[maxRequired];
                // These start at maxRequired frames and grow through ensureCapacity.
                this.inputBuffer = new short[maxRequired * numChannels];
                this.outputBuffer = new short[maxRequired * numChannels];
                this.resampleBuffer = new short[maxRequired * numChannels];
        }

        /**
         * Cross-fades two segments into {@code out}: {@code rampDown} fades out while {@code rampUp}
         * fades in.
         *
         * @param numSamples The number of frames to mix.
         * @param numChannels Number of channels interleaved in the sample arrays.
         * @param out The destination of the mixed frames.
         * @param outPos Position in {@code out}, in frames.
         * @param rampDown The segment that fades out.
         * @param rampDownPos Position in {@code rampDown}, in frames.
         * @param rampUp The segment that fades in.
         * @param rampUpPos Position in {@code rampUp}, in frames.
         */
        public static void overlapAdd(
                        int numSamples,
                        int numChannels,
                        short[] out,
                        int outPos,
                        short[] rampDown,
                        int rampDownPos,
                        short[] rampUp,
                        int rampUpPos) {
                // Weights fall linearly. With numSamples 4, frame t=1 is 3/4 rampDown plus 1/4
                // rampUp, and t=0 copies rampDown exactly. Division truncates, and numSamples 0
                // writes nothing.
                for (int i = 0; i < numChannels; i++) {
                        int o = outPos * numChannels + i;
                        int u = rampUpPos * numChannels + i;
                        int d = rampDownPos * numChannels + i;
                        for (int t = 0; t < numSamples; t++) {
                                int offset = t * numChannels;
                                int weight = numSamples - t;
                                out[o + offset] = (short) ((rampDown[d + offset] * weight + rampUp[u + offset] * t) / numSamples);
                        }
                }
        }

        /**
         * Appends specified number of frames from {@code samples} to {@code outputBuffer}.
         *
         * @param samples The input buffer.
         * @param position The position in the buffer, in frames.
         * @param frameCount Specifies the number of frames to append.
         */
        public final void appendSamples(short[] samples, int position, int frameCount) {
                // ensureCapacity may return a new array, so the field is reassigned before
                // copying.
                short[] output = outputBuffer = ensureCapacity(outputBuffer, outputFrames, frameCount);
                System.arraycopy(samples, position * numChannels, output, outputFrames * numChannels, frameCount * numChannels);
                outputFrames += frameCount;
        }

        /**
         * Fills {@code downsampledInput} with averages of {@code period} frames, taken over all
         * channels, starting at frame {@code startIndex} of {@code samples}.
         *
         * @param startIndex The offset index in the input buffer, in frames.
         * @param period The number of frames averaged into each value.
         */
        public final void computePitchPeriods(short[] samples, int startIndex, int period) {
                // At period 11 and maxRequired 1356 this yields 123 values covering 1353 frames,
                // all read from startIndex on.
                int numberOfSamples = maxRequired / period;
                int index = startIndex * numChannels;
                for (int i = 0; i < numberOfSamples; i++) {
                        int total = 0;
                        for (int j = 0; j < period * numChannels; j++) {
                                total += samples[i * period * numChannels + index + j];
                        }
                        downsampledInput[i] = (short) (total / (period * numChannels));
                }
        }

        /**
         * Increases the capacity of {@code buffer} to contain at least {@code additionalFrameCount} more
         * frames. Previously written data is copied over.
         *
         * @return The resized buffer.
         */
        public final short[] ensureCapacity(short[] buffer, int frameCount, int additionalFrameCount) {
                // A 2-channel buffer of 2712 shorts holds 1356 frames. Asking for 100 more after
                // 1300 exceeds that, so it grows to 1356*3/2+100 = 2134 frames and keeps the old
                // data.
                int minimumCapacity = (frameCount + additionalFrameCount);
                int currentCapacity = buffer.length / numChannels;
                if (minimumCapacity <= currentCapacity) {
                        return buffer;
                }
                int newCapacity = currentCapacity * 3 / 2 + additionalFrameCount;
                return Arrays.copyOf(buffer, newCapacity * numChannels);
        }

        /**
         * Finds the pitch period of the audio at {@code position} using the average magnitude
         * difference function, and stores the smallest and largest average differences found in
         * {@link #minDiff} and {@link #maxDiff}.
         *
         * @param position The position of audio data in buffer, in frames.
         * @param minPeriod The smallest period to try.
         * @param maxPeriod The largest period to try.
         * @return The period with the smallest difference.
         */
        public final int findPitchPeriod(short[] samples, int position, int minPeriod, int maxPeriod) {
                int period = 0;
                int bestPeriod = 0;
                // bestPeriod 0 with minDiff 1 makes the first candidate win the cross-multiplied
                // test. worstPeriod 255 with maxDiff 0 lets any nonzero diff become the worst.
                int worstPeriod = 255;
                int index = position * numChannels;
                int minDiff = 1;
                int maxDiff = 0;

                // Needs at least one candidate of 1 or more; otherwise bestPeriod stays 0 and the
                // division below throws ArithmeticException.
                for (period = minPeriod; period <= maxPeriod; period++) {
                        int diff = 0;

                        for (int i = 0; i < period; i++) {
                                // Indexes one short per frame, so callers pass mono input or
                                // downsampledInput. It reads up to position plus 2*maxPeriod.
                                diff += Math.abs(samples[index + i] - samples[index + period + i]);
                        }

                        // Compares diff/period with minDiff/bestPeriod by cross-multiplying
                        // instead of dividing; the strict < keeps the earlier, shorter period on
                        // ties.
                        if (diff * bestPeriod < minDiff * period) {
                                minDiff = diff;
                                bestPeriod = period;
                        }
                        if (diff * worstPeriod > maxDiff * period) {
                                maxDiff = diff;
                                worstPeriod = period;
                        }
                }
                // Stored as per-frame averages; if every diff was 0, maxDiff ends as 0 over the
                // initial 255.
                this.minDiff = minDiff / bestPeriod;
                this.maxDiff = maxDiff / worstPeriod;

                return bestPeriod;
        }

        public final void processStreamInput() {
                int originalOutputFrames = outputFrames;
                // rate drives the time-stretch and resampleRatio drives the resampling. With speed
                // 1 and pitch 2, stretching doubles the frames and resampling halves them, so
                // length holds while pitch doubles.
                double rate = speed / pitch;
                float resampleRatio = sampleRateRatio * pitch;

                // Rates within 0.00001 of 1 skip stretching and pass input straight to output.
                if (rate > 1.00001f || rate < 0.99999f) {
                        // Fewer than maxRequired frames stay in inputBuffer untouched until more
                        // arrive.
                        if (inputFrames >= maxRequired) {
                                int position = 0;
                                do {
                                        if (pendingSamples > 0) {
                                                // Copies at most maxRequired frames per pass, since
                                                // only that many are known to follow position.
                                                int numSamples = Math.min(maxRequired, pendingSamples);
                                                appendSamples(inputBuffer, position, numSamples);
                                                pendingSamples -= numSamples;
                                                position += numSamples;
                                        } else {
                                                short[] input = inputBuffer;
                                                // At 44100 Hz skip is 11, so the coarse search
                                                // covers periods 10 to 61 over 123 averaged values.
                                                // The fine search then stays within 44 frames of 11
                                                // times that result.
                                                int skip = (this.sampleRate > AMDF_FREQ) ? (this.sampleRate / AMDF_FREQ) : 1;
                                                int max = maxPeriod;
                                                int min = minPeriod;
                                                int foundPeriod;
                                                if (numChannels == 1 && skip == 1) {
                                                        foundPeriod = findPitchPeriod(input, position, min, max);
                                                } else {
                                                        // Coarse search on a downsampled copy, then refine around the result.
                                                        computePitchPeriods(input, position, skip);
                                                        foundPeriod = findPitchPeriod(downsampledInput, 0, min / skip, max / skip);
                                                        if (skip != 1) {
                                                                int guess = foundPeriod * skip;
                                                                int margin = skip * 4;
                                                                int minGuess = guess - margin;
                                                                int maxGuess = guess + margin;
                                                                // Each bound narrows only if the guess window stays
                                                                // inside the original range.
                                                                if (minGuess >= min) {
                                                                        min = minGuess;
                                                                }
                                                                if (maxGuess <= max) {
                                                                        max = maxGuess;
                                                                }
                                                                if (numChannels == 1) {
                                                                        foundPeriod = findPitchPeriod(input, position, min, max);
                                                                } else {
                                                                        // For several channels the refinement runs on
                                                                        // per-frame channel averages.
                                                                        computePitchPeriods(input, position, 1);
                                                                        foundPeriod = findPitchPeriod(downsampledInput, 0, min, max);
                                                                }
                                                        }
                                                }
                                                // Keep the previous period unless the new estimate looks more reliable.
                                                int period = lastPeriod;
                                                // With a nonzero lastPeriod, the values minDiff 100,
                                                // maxDiff 250 and lastMinDiff 60 fail all four tests
                                                // (250 > 300 and 200 <= 180 are false), so
                                                // lastPeriod is reused.
                                                if (minDiff == 0 || period == 0 || maxDiff > minDiff * 3 || minDiff * 2 <= lastMinDiff * 3) {
                                                        period = foundPeriod;
                                                }
                                                lastMinDiff = minDiff;
                                                lastPeriod = foundPeriod;
                                                if (rate > 1.0) {
                                                        short[] samples = inputBuffer;
                                                        int newSamples;
                                                        // With rate 3 and period 100, 50 frames are blended
                                                        // and 150 consumed, a 3:1 ratio.
                                                        if (rate >= 2.0) {
                                                                double skipped = period / (rate - 1.0) + carry;
                                                                newSamples = (int) Math.round(skipped);
                                                                // For example, 50.4 rounds to 50 with carry 0.4; the
                                                                // next 50.4 plus 0.4 rounds to 51 with carry -0.2.
                                                                carry = skipped - newSamples;
                                                        } else {
                                                                // With rate 1.5 and period 100, 100 blended frames
                                                                // replace 200 input frames. Then 100 more are copied
                                                                // as pending, giving 200 out for 300 in.
                                                                double skipped = (2.0 - rate) * period / (rate - 1.0) + carry;
                                                                pendingSamples = (int) Math.round(skipped);
                                                                carry = skipped - pendingSamples;
                                                                newSamples = period;
                                                        }
                                                        outputBuffer = ensureCapacity(outputBuffer, outputFrames, newSamples);
                                                        overlapAdd(
                                                                        newSamples, numChannels, outputBuffer, outputFrames, samples, position, samples, position + period);
                                                        outputFrames += newSamples;
                                                        position = period + newSamples + position;
                                                } else {
                                                        short[] samples = inputBuffer;
                                                        int newSamples;
                                                        // With rate 0.25 and period 120 this adds 40 frames:
                                                        // 160 frames are written while position moves only
                                                        // 40.
                                                        if (rate < 0.5) {
                                                                double added = period * rate / (1.0 - rate) + carry;
                                                                newSamples = (int) Math.round(added);
                                                                carry = added - newSamples;
                                                        } else {
                                                                // With rate 0.75 and period 100 there are 200
                                                                // pending frames. 200 are written for 100 consumed,
                                                                // then 200 are copied, giving 400 out for 300 in.
                                                                double added = (rate * 2.0 - 1.0) * period / (1.0 - rate) + carry;
                                                                pendingSamples = (int) Math.round(added);
                                                                carry = added - pendingSamples;
                                                                newSamples = period;
                                                        }
                                                        int total = period + newSamples;
                                                        outputBuffer = ensureCapacity(outputBuffer, outputFrames, total);
                                                        System.arraycopy(
                                                                        samples,
                                                                        position * numChannels,
                                                                        outputBuffer,
                                                                        outputFrames * numChannels,
                                                                        period * numChannels);
                                                        // After the copied period, frames fade from the next
                                                        // period into a repeat of the copied one.
                                                        overlapAdd(
                                                                        newSamples,
                                                                        numChannels,
                                                                        outputBuffer,
                                                                        outputFrames + period,
                                                                        samples,
                                                                        position + period,
                                                                        samples,
                                                                        position);
                                                        outputFrames += total;
                                                        // Only newSamples frames are consumed, so the next
                                                        // search starts inside audio that was already
                                                        // written.
                                                        position += newSamples;
                                                }
                                        }
                                } while (position + maxRequired <= inputFrames);
                                // Unprocessed frames move to the front so inputBuffer starts at
                                // index 0 on the next call.
                                int remaining = inputFrames - position;
                                short[] inputBuffer = this.inputBuffer;
                                System.arraycopy(
                                                inputBuffer, position * numChannels, inputBuffer, 0, remaining * numChannels);
                                inputFrames = remaining;
                        }
                } else {
                        appendSamples(inputBuffer, 0, inputFrames);
                        inputFrames = 0;
                }
                // Nothing is resampled when the ratio is exactly 1 or this call wrote no frames;
                // earlier leftovers wait in resampleBuffer.
                if (resampleRatio == 1.0f || outputFrames == originalOutputFrames) {
                        return;
                }
                // For 24000 Hz in, 48000 out and pitch 1, src 48000 and dst 24000 halve down to
                // 750 and 375, so two output frames are made per input frame.
                long scaledSrcRate = (long) (sampleRate / resampleRatio);
                long scaledDstRate = sampleRate;
                // Reduce both rates by their common factors of two.
                while (scaledSrcRate != 0 && scaledDstRate != 0 && scaledSrcRate % 2 == 0 && scaledDstRate % 2 == 0) {
                        scaledSrcRate /= 2;
                        scaledDstRate /= 2;
                }
                // New frames move from outputBuffer into resampleBuffer, and outputFrames rewinds
                // so the resampled frames overwrite them.
                int frameCount = outputFrames - originalOutputFrames;
                resampleBuffer = ensureCapacity(resampleBuffer, resampleFrames, frameCount);
                System.arraycopy(
                                outputBuffer,
                                originalOutputFrames * numChannels,
                                resampleBuffer,
                                resampleFrames * numChannels,
                                frameCount * numChannels);
                outputFrames = originalOutputFrames;
                resampleFrames += frameCount;
                int posIndex = 0;
                // Stops one frame early because interpolation needs posIndex + 1; that last frame
                // is kept for the next call.
                while (posIndex < resampleFrames - 1) {
                        // Emits output frames while the output time outputIndex*dst is still
                        // before the next input frame's time (resampleIndex+1)*src.
                        while ((resampleIndex + 1) * scaledSrcRate > outputIndex * scaledDstRate) {
                                outputBuffer = ensureCapacity(outputBuffer, outputFrames, 1);
                                // Linear interpolation between two neighbouring frames.
                                for (int channel = 0; channel < numChannels; channel++) {
                                        short left = resampleBuffer[posIndex * numChannels + channel];
                                        short right = resampleBuffer[(posIndex + 1) * numChannels + channel];
                                        long newTime = outputIndex * scaledDstRate;
                                        long oldTimeNext = (resampleIndex + 1) * scaledSrcRate;
                                        long weight = oldTimeNext - newTime;
                                        // width is one input step (src), and weight is the
                                        // distance to the next frame. An output aligned with left
                                        // copies left, and one halfway gives the average of left
                                        // and right.
                                        long width = oldTimeNext - resampleIndex * scaledSrcRate;
                                        outputBuffer[outputFrames * numChannels + channel] =
                                                        (short) (int) (((width - weight) * right + left * weight) / width);
                                }
                                outputIndex++;
                                outputFrames++;
                        }
                        resampleIndex++;
                        // After dst input frames exactly src output frames have been made, so both
                        // counters restart at 0, which keeps the products small.
                        if (resampleIndex == scaledDstRate) {
                                resampleIndex = 0;
                                Check.checkState(outputIndex == scaledSrcRate);
                                outputIndex = 0;
                        }
                        posIndex++;
                }

                // Consumed frames are dropped by shifting the rest to the front of resampleBuffer.
                if (posIndex != 0) {
                        short[] resampleBuffer = this.resampleBuffer;
                        System.arraycopy(
                                        resampleBuffer,
                                        posIndex * numChannels,
                                        resampleBuffer,
                                        0,
                                        (resampleFrames - posIndex) * numChannels);
                        resampleFrames -= posIndex;
                }
        }
}
