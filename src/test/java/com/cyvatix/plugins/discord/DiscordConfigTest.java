/*
 * Checks that DiscordConfig gives back every field after save and load, and that it falls back to
 * defaults or clamps values when the file is absent, malformed or out of range.
 */
package com.cyvatix.plugins.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiscordConfigTest {

    @TempDir
    Path dir;

    @Test
    void saveThenLoadGivesBackEverySetting() throws Exception {
        DiscordConfig c = new DiscordConfig();
        c.enabled = true;
        c.botToken = "tok";
        c.guildId = "1";
        c.voiceChannelId = "2";
        // A null announce channel is saved and comes back as an empty string, as the assertion
        // below checks.
        c.announceChannelId = null;
        c.onStageRoleId = "4";
        c.graceSeconds = 5;
        c.botPlaysFiller = true;
        c.openMicMode = DiscordConfig.OpenMic.ALWAYS;
        c.openMicStartSeconds = 0;
        c.openMicEndSeconds = 30;
        c.skipWhenSingerLeaves = true;
        c.requirePin = false;
        // The "sub" folder does not exist yet, so save must create it before writing the file.
        File f = dir.resolve("sub/discord.properties").toFile();
        c.save(f);

        DiscordConfig back = DiscordConfig.load(f);
        assertTrue(back.enabled && back.botPlaysFiller && back.skipWhenSingerLeaves && back.isConfigured());
        assertFalse(back.requirePin);
        assertEquals("", back.announceChannelId);
        assertEquals("4", back.onStageRoleId);
        assertEquals(5, back.graceSeconds);
        assertEquals(DiscordConfig.OpenMic.ALWAYS, back.openMicMode);
        assertEquals(0, back.openMicStartSeconds);
        assertEquals(30, back.openMicEndSeconds);
    }

    @Test
    void missingOrBadValuesFallBackAndOutOfRangeValuesAreClamped() throws Exception {
        // A file that does not exist yields the defaults: PINs required, bot disabled, not
        // configured.
        DiscordConfig none = DiscordConfig.load(dir.resolve("absent.properties").toFile());
        assertTrue(none.requirePin);
        assertFalse(none.enabled || none.isConfigured());

        Path f = dir.resolve("discord.properties");
        // Each line tests one rule: 9000 is clamped to 3600, -3 is clamped to 0, "abc" falls back
        // to 15, " off " is trimmed and matched to OFF, "yes" does not count as true, and a blank
        // guild id counts as missing.
        Files.writeString(f, "DISCORD_GRACE_SECONDS=9000\nDISCORD_OPENMIC_START_SECONDS=-3\n"
                + "DISCORD_OPENMIC_END_SECONDS=abc\nDISCORD_OPENMIC_MODE= off \nDISCORD_ENABLED=yes\n"
                + "DISCORD_BOT_TOKEN=t\nDISCORD_GUILD_ID=  \nDISCORD_VOICE_CHANNEL_ID=2\n");
        DiscordConfig c = DiscordConfig.load(f.toFile());
        assertEquals(3600, c.graceSeconds);
        assertEquals(0, c.openMicStartSeconds);
        assertEquals(15, c.openMicEndSeconds);
        assertEquals(DiscordConfig.OpenMic.OFF, c.openMicMode);
        assertFalse(c.enabled);
        assertTrue(c.requirePin);
        assertFalse(c.isConfigured(), "a blank guild id is missing");
        // An unknown mode name is read as ON, not OFF.
        assertEquals(DiscordConfig.OpenMic.ON, DiscordConfig.OpenMic.parse("sometimes"));
    }
}
