package com.cyvatix.plugin;

import javax.sound.sampled.AudioFormat;

/**
 * Stand-in for the karaoke host's plugin API: receives the host's filler audio as PCM, in blocks
 * of any size, in the source file's own format.
 */
public interface AudioTap {

    void onAudio(byte[] buffer, int offset, int length, AudioFormat format);
}
