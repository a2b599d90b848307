package com.cyvatix.plugins.discord;

import com.cyvatix.plugin.AudioTap;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;

import net.dv8tion.jda.api.audio.AudioSendHandler;

/**
 * Streams the room's filler audio into the Discord voice channel.
 *
 * Filler audio arrives through the {@link AudioTap} callback in blocks of any size; JDA pulls
 * 20ms/3840-byte frames (48kHz/16-bit/stereo big-endian) one at a time. Two pieces bridge them:
 *   - a small linear resampler done inline, converting to 48kHz stereo;
 *   - a bounded FIFO queue of ready frames that drops the oldest frame when full.
 */
public class PaAudioSender implements AudioSendHandler, AudioTap {

    private static final int OUT_RATE = 48_000;
    private static final int OUT_CHANNELS = 2;
    /**
     * 48000 Hz × 0.02 s = 960 frames; × 2 channels × 2 bytes = 3840 bytes.
     */
    static final int FRAME_BYTES = 3_840;            // 20ms of 48k 16-bit stereo
    /** How many 20ms frames we allow to queue before dropping oldest (~0.5s). */
    private static final int QUEUE_FRAMES = 25;

    private final Logger log;
    private final ArrayBlockingQueue<byte[]> frames = new ArrayBlockingQueue<>(QUEUE_FRAMES);

    /** Resampler state: last input frame (per channel) + fractional position between frames. */
    private float lastL, lastR;
    private double frac;
    private float srcRate = -1;
    private boolean primed;

    /** Partial output frame being assembled. */
    private final byte[] partial = new byte[FRAME_BYTES];
    private int partialLen;

    private boolean warnedFormat;

    /** Frames handed to JDA. */
    public final AtomicLong framesSent = new AtomicLong();
    /** Frames dropped because the queue was full — PA falling behind. */
    public final AtomicLong framesDropped = new AtomicLong();

    public PaAudioSender(Logger log) {
        this.log = log;
    }

    /** Drop queued audio + resampler state. */
    public void reset() {
        frames.clear();
        partialLen = 0;
        primed = false;
        frac = 0;
        srcRate = -1;
    }

    // --- AudioTap: filler audio in ----------------------------------------------------------

    @Override
    public void onAudio(byte[] buffer, int offset, int length, AudioFormat fmt) {
        if (length <= 0 || fmt == null) return;
        int bits = fmt.getSampleSizeInBits();
        int ch = fmt.getChannels();
        // Only signed 16-bit PCM (either byte order) is supported.
        if (bits != 16 || ch < 1 || fmt.getEncoding() != AudioFormat.Encoding.PCM_SIGNED) {
            if (!warnedFormat) {
                warnedFormat = true;
                log.warning("Discord PA: unsupported filler format (" + fmt + "), not sending");
            }
            return;
        }
        float sr = fmt.getSampleRate();
        // A non-positive rate, as with AudioSystem.NOT_SPECIFIED, is treated as 44.1kHz.
        if (sr <= 0) sr = 44_100;
        if (sr != srcRate) { // format change — resync resampler
            srcRate = sr;
            frac = 0;
            primed = false;
            partialLen = 0;
        }

        // Input frames advanced per output frame; at 44.1kHz, step = 0.91875, so each input frame
        // yields about 1.09 output frames.
        double step = (double) srcRate / OUT_RATE;
        boolean bigEndian = fmt.isBigEndian();
        int frameBytes = ch * 2;
        // Trailing bytes that do not make a whole frame are dropped and not carried over to the
        // next block.
        int usable = (length / frameBytes) * frameBytes;

        for (int pos = 0; pos < usable; pos += frameBytes) {
            int i = offset + pos;
            float l = readSample(buffer, i, bigEndian);
            // Mono input is copied to both output channels; channels after the second are ignored.
            float r = ch >= 2 ? readSample(buffer, i + 2, bigEndian) : l;
            if (!primed) {
                // The first frame only seeds interpolation, so nothing is emitted for it.
                lastL = l; lastR = r; primed = true; frac = 0;
                continue;
            }
            // Emit output frames while src position sits between lastFrame and this frame.
            while (frac < 1.0) {
                float t = (float) frac;
                emit(lastL + (l - lastL) * t, lastR + (r - lastR) * t);
                frac += step;
            }
            frac -= 1.0;
            lastL = l;
            lastR = r;
        }
    }

    private static float readSample(byte[] b, int i, boolean bigEndian) {
        // Signed high byte combined with the unsigned low byte gives a signed 16-bit value;
        // dividing by 32768 maps it to -1..1.
        int v = bigEndian ? ((b[i] << 8) | (b[i + 1] & 0xff)) : ((b[i + 1] << 8) | (b[i] & 0xff));
        return (short) v / 32768f;
    }

    /** Append one stereo output frame to the partial buffer, committing full frames to the queue. */
    private void emit(float l, float r) {
        putBigEndian(partial, partialLen, l);
        putBigEndian(partial, partialLen + 2, r);
        partialLen += 4;
        if (partialLen < FRAME_BYTES) return;
        // A copy is queued because the partial buffer is reused for the next frame.
        byte[] f = new byte[FRAME_BYTES];
        System.arraycopy(partial, 0, f, 0, FRAME_BYTES);
        partialLen = 0;
        // The queue can fill between poll and offer only through another producer; with the single
        // tap thread the second offer succeeds.
        if (!frames.offer(f)) { // full — drop oldest (keep latency bounded)
            frames.poll();
            framesDropped.incrementAndGet();
            frames.offer(f);
        }
    }

    private static void putBigEndian(byte[] b, int i, float v) {
        // Scales by 32767, so -1.0 maps to -32767; the clamp guards against interpolated values
        // past ±1.
        int s = (int) (v * 32767f);
        if (s > 32767) s = 32767; else if (s < -32768) s = -32768;
        b[i] = (byte) ((s >> 8) & 0xff);
        b[i + 1] = (byte) (s & 0xff);
    }

    // --- AudioSendHandler: polled by JDA every 20ms -----------------------------------------

    @Override
    public boolean canProvide() {
        return !frames.isEmpty();
    }

    @Override
    public ByteBuffer provide20MsAudio() {
        byte[] f = frames.poll();
        if (f == null) return null; // nothing queued
        framesSent.incrementAndGet();
        return ByteBuffer.wrap(f);
    }

    @Override
    public boolean isOpus() {
        return false; // raw PCM — JDA encodes
    }

    /** For the pane's "PA queue" diagnostic. */
    public int queueDepth() {
        return frames.size();
    }
}
