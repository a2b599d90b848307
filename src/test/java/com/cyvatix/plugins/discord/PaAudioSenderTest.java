/*
 * Feeds PCM into PaAudioSender.onAudio in several formats and pulls 20 ms frames back out with
 * provide20MsAudio. Each test checks the frame size, the sample values, the counters and the queue
 * limit. Inputs are ramps, so an output sample's value shows which input sample it came from.
 */
package com.cyvatix.plugins.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.ByteBuffer;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;

import org.junit.jupiter.api.Test;

/** The filler path: host PCM in, JDA's 20 ms frames of 48 kHz 16-bit stereo big-endian out. */
class PaAudioSenderTest {

    private final PaAudioSender pa = new PaAudioSender(Logger.getLogger("test"));

    /** {@code frames} frames of a ramp, sample i = i * 8 on every channel. */
    private static byte[] ramp(int frames, int channels, boolean bigEndian) {
        // Each sample takes two bytes on each channel, in the byte order asked for.
        ByteBuffer b = ByteBuffer.allocate(frames * channels * 2)
                .order(bigEndian ? java.nio.ByteOrder.BIG_ENDIAN : java.nio.ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) for (int c = 0; c < channels; c++) b.putShort((short) (i * 8));
        return b.array();
    }

    @Test
    void stereoAt48kComesOutFrameForFrameInTwentyMillisecondPieces() {
        AudioFormat fmt = new AudioFormat(48_000, 16, 2, true, true);
        // At 48 kHz, 1921 frames is two full 20 ms frames of 960 plus one frame left over, so a
        // third call returns null.
        byte[] pcm = ramp(1921, 2, true);
        // Each 1332-byte piece holds 333 stereo frames, which does not line up with the 960-frame
        // boundaries, so the sender must join partial pieces.
        for (int off = 0; off < pcm.length; off += 1332) pa.onAudio(pcm, off, Math.min(1332, pcm.length - off), fmt);

        ByteBuffer first = pa.provide20MsAudio();
        ByteBuffer second = pa.provide20MsAudio();
        assertNull(pa.provide20MsAudio());
        assertFalse(pa.canProvide());
        assertEquals(PaAudioSender.FRAME_BYTES, first.remaining());
        assertEquals(2, pa.framesSent.get());
        // Output sample n is input sample n, scaled by 32767/32768.
        assertEquals(100 * 8, first.getShort(100 * 4), 1);
        // The second output frame starts at input frame 960, and offset 5*4+2 is frame 5's right
        // channel.
        assertEquals((960 + 5) * 8, second.getShort(5 * 4 + 2), 1);
    }

    @Test
    void monoLittleEndianAt24kIsInterpolatedToStereo48k() {
        // 481 mono frames at 24 kHz cover just over 20 ms, enough for one 48 kHz output frame.
        pa.onAudio(ramp(481, 1, false), 0, 481 * 2, new AudioFormat(24_000, 16, 1, true, false));
        ByteBuffer frame = pa.provide20MsAudio();
        assertEquals(PaAudioSender.FRAME_BYTES, frame.remaining());
        assertEquals(frame.getShort(3 * 4), frame.getShort(3 * 4 + 2), "mono goes to both channels");
        // Output frame 3 at 48 kHz falls at input position 1.5, and input samples 1 and 2 are 8
        // and 16, so it should be 12.
        assertEquals(12, frame.getShort(3 * 4), 1, "half way between input samples 1 and 2");
    }

    @Test
    void formatsOtherThanSigned16BitAreNotSent() {
        byte[] pcm = new byte[48_000];
        // Unsigned samples, 8-bit samples and a null format each must be dropped without queuing
        // anything.
        pa.onAudio(pcm, 0, pcm.length, new AudioFormat(48_000, 8, 2, true, true));
        pa.onAudio(pcm, 0, pcm.length, new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, 48_000, 16, 2, 4, 48_000, true));
        pa.onAudio(pcm, 0, pcm.length, null);
        assertFalse(pa.canProvide());
    }

    @Test
    void aFullQueueDropsTheOldestFrames() {
        AudioFormat fmt = new AudioFormat(48_000, 16, 2, true, true);
        // This is 27 full frames plus one frame. The queue keeps 25, so the two oldest are
        // dropped, and the first frame left starts at input frame 1920 with value 1920*8.
        byte[] pcm = ramp(27 * 960 + 1, 2, true);
        pa.onAudio(pcm, 0, pcm.length, fmt);
        assertEquals(25, pa.queueDepth());
        assertEquals(2, pa.framesDropped.get());
        assertEquals(2 * 960 * 8, pa.provide20MsAudio().getShort(0), 1, "frames 0 and 1 were dropped");
    }
}
