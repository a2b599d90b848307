package com.cyvatix.plugins.discord;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/** The host's filler reaches the voice channel, and the status line counts the frames. */
class FillerTest {

    @Test
    void fillerFromTheHostIsHeardInTheVoiceChannel() throws Exception {
        try (StandInRoom room = StandInRoom.ready("DISCORD_BOT_PLAYS_FILLER=true")) {
            room.await("voice: the bot is connected to the voice channel");
            // 1.5 s of a 440 Hz tone, 44.1 kHz mono, as a WAV file.
            int frames = 66_150;
            // 1.5 s at 44 100 frames per second is 66 150 frames, and 16-bit mono needs two bytes
            // per frame.
            byte[] pcm = new byte[frames * 2];
            for (int i = 0; i < frames; i++) {
                short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44_100.0));
                // The low byte goes first to match the little-endian AudioFormat below, whose last
                // argument is false.
                pcm[2 * i] = (byte) s;
                pcm[2 * i + 1] = (byte) (s >> 8);
            }
            File wav = new File(room.dataDir, "tone.wav");
            AudioFormat format = new AudioFormat(44_100, 16, 1, true, false);
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, frames),
                    AudioFileFormat.Type.WAVE, wav);

            room.host.command("filler " + wav.getPath());
            // 1.5 s of audio is room for 75 frames of 20 ms, so waiting for 50 non-silent frames
            // leaves a margin.
            room.await("voice: 50 audio frames arrived (50 not silence)");
            room.click("Save settings");
            // The pattern needs a count whose first digit is 1 to 9, so "0 frames" does not pass.
            room.waitFor(() -> StandInRoom.find(room.plugin.getConfigPanel(), JLabel.class).stream()
                    .anyMatch(l -> l.getText().matches(".*  •  PA: [1-9][0-9]* frames")), "the frame count");
            assertTrue(room.plugin.getPa().framesSent.get() >= 50);
        }
    }
}
