/*
 * Holds the Discord plugin settings as public fields and round-trips them through a
 * java.util.Properties file keyed by the constants below. load starts from defaults and overwrites
 * each field from the file, falling back per key and clamping numeric values. save writes all
 * thirteen fields back under the same keys, so a key added to one method must also be added to the
 * other. isConfigured checks that the token, guild and voice-channel IDs are present, using the
 * shared blank test.
 */
package com.cyvatix.plugins.discord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Settings for the Discord Party plugin, kept in a plain properties file.
 *
 * <p>It is a plain data holder with a {@link #load(File)} / {@link #save(File)} pair. A missing,
 * unreadable or partially filled file falls back to defaults.</p>
 */
public class DiscordConfig {

    /** Default settings file name. */
    public static final String FILE_NAME = "discord.properties";

    /**
     * Property keys shared by load and save; renaming one leaves values already stored in existing
     * files under the old name unread.
     */
    private static final String KEY_ENABLED = "DISCORD_ENABLED";
    private static final String KEY_TOKEN = "DISCORD_BOT_TOKEN";
    private static final String KEY_GUILD = "DISCORD_GUILD_ID";
    private static final String KEY_VOICE_CHANNEL = "DISCORD_VOICE_CHANNEL_ID";
    private static final String KEY_ANNOUNCE = "DISCORD_ANNOUNCE_CHANNEL_ID";
    private static final String KEY_ROLE = "DISCORD_ONSTAGE_ROLE_ID";
    private static final String KEY_GRACE = "DISCORD_GRACE_SECONDS";
    private static final String KEY_PA = "DISCORD_BOT_PLAYS_FILLER";
    private static final String KEY_OPENMIC_MODE = "DISCORD_OPENMIC_MODE";
    private static final String KEY_OPENMIC_START = "DISCORD_OPENMIC_START_SECONDS";
    private static final String KEY_OPENMIC_END = "DISCORD_OPENMIC_END_SECONDS";
    private static final String KEY_SKIP_ON_LEAVE = "DISCORD_SKIP_WHEN_SINGER_LEAVES";
    private static final String KEY_REQUIRE_PIN = "DISCORD_REQUIRE_PIN";

    /** Open-mic mode; unknown or missing values parse as {@link #ON}. */
    public enum OpenMic {
        OFF,
        ON,
        ALWAYS;

        /**
         * Trims and uppercases before valueOf, so " always " gives ALWAYS, while null or an
         * unknown word such as "maybe" yields ON, matching the field default.
         */
        static OpenMic parse(String s) {
            if (s == null) return ON;
            try {
                return OpenMic.valueOf(s.trim().toUpperCase());
            } catch (IllegalArgumentException e) {
                return ON;
            }
        }
    }

    public boolean enabled = false;
    public String botToken = "";
    public String guildId = "";
    public String voiceChannelId = "";
    public String announceChannelId = "";
    public String onStageRoleId = "";
    /**
     * These defaults match the fallbacks passed in load, so a fresh instance and one loaded from a
     * file lacking those keys agree.
     */
    public int graceSeconds = 60;
    public boolean botPlaysFiller = false;
    public OpenMic openMicMode = OpenMic.ON;
    public int openMicStartSeconds = 10;
    public int openMicEndSeconds = 15;
    public boolean skipWhenSingerLeaves = false;
    public boolean requirePin = true;

    /** Returns a populated config, or defaults if the file does not exist / cannot be read. */
    public static DiscordConfig load(File file) {
        DiscordConfig config = new DiscordConfig();
        if (file == null || !file.exists()) {
            return config;
        }
        Properties props = new Properties();
        // Fields are assigned only after the whole file has loaded, so any IOException returns a
        // config that is entirely defaults.
        try (FileInputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            return config; // unreadable -> defaults
        }
        // Boolean.parseBoolean is true only for "true" in any case, so "yes" or "1" reads as
        // false. requirePin defaults to true only when its key is absent, and a present but
        // unrecognised value turns it off.
        config.enabled = Boolean.parseBoolean(props.getProperty(KEY_ENABLED, "false"));
        config.botToken = props.getProperty(KEY_TOKEN, "");
        config.guildId = props.getProperty(KEY_GUILD, "");
        config.voiceChannelId = props.getProperty(KEY_VOICE_CHANNEL, "");
        config.announceChannelId = props.getProperty(KEY_ANNOUNCE, "");
        config.onStageRoleId = props.getProperty(KEY_ROLE, "");
        // Grace is clamped to 0..3600, so "7200" becomes 3600 and "-5" becomes 0; open-mic start
        // and end below are clamped to 0..600.
        config.graceSeconds = parseInt(props.getProperty(KEY_GRACE), 60, 0, 3600);
        config.botPlaysFiller = Boolean.parseBoolean(props.getProperty(KEY_PA, "false"));
        config.openMicMode = OpenMic.parse(props.getProperty(KEY_OPENMIC_MODE));
        config.openMicStartSeconds = parseInt(props.getProperty(KEY_OPENMIC_START), 10, 0, 600);
        config.openMicEndSeconds = parseInt(props.getProperty(KEY_OPENMIC_END), 15, 0, 600);
        config.skipWhenSingerLeaves = Boolean.parseBoolean(props.getProperty(KEY_SKIP_ON_LEAVE, "false"));
        config.requirePin = Boolean.parseBoolean(props.getProperty(KEY_REQUIRE_PIN, "true"));
        return config;
    }

    /** Persists this config to the given file, creating the parent directory if needed. */
    public void save(File file) throws IOException {
        Properties props = new Properties();
        props.setProperty(KEY_ENABLED, String.valueOf(enabled));
        // Null strings are written as empty text because Properties rejects null values;
        // openMicMode has no such guard, so a null mode throws NullPointerException at name().
        props.setProperty(KEY_TOKEN, botToken == null ? "" : botToken);
        props.setProperty(KEY_GUILD, guildId == null ? "" : guildId);
        props.setProperty(KEY_VOICE_CHANNEL, voiceChannelId == null ? "" : voiceChannelId);
        props.setProperty(KEY_ANNOUNCE, announceChannelId == null ? "" : announceChannelId);
        props.setProperty(KEY_ROLE, onStageRoleId == null ? "" : onStageRoleId);
        props.setProperty(KEY_GRACE, String.valueOf(graceSeconds));
        props.setProperty(KEY_PA, String.valueOf(botPlaysFiller));
        props.setProperty(KEY_OPENMIC_MODE, openMicMode.name());
        props.setProperty(KEY_OPENMIC_START, String.valueOf(openMicStartSeconds));
        props.setProperty(KEY_OPENMIC_END, String.valueOf(openMicEndSeconds));
        props.setProperty(KEY_SKIP_ON_LEAVE, String.valueOf(skipWhenSingerLeaves));
        props.setProperty(KEY_REQUIRE_PIN, String.valueOf(requirePin));

        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // If the directory cannot be created, opening the stream below throws
            // FileNotFoundException, which reaches the caller as an IOException.
            parent.mkdirs();
        }
        // Replaces the whole file; Properties.store writes the given header and a timestamp
        // comment line before the entries.
        try (FileOutputStream out = new FileOutputStream(file)) {
            props.store(out, "QUP Discord Party plugin settings");
        }
    }

    /** True when a bot token plus guild and voice-channel IDs are present. */
    public boolean isConfigured() {
        // The announce channel and role IDs are not required here, and whitespace-only values
        // count as missing.
        return notBlank(botToken) && notBlank(guildId) && notBlank(voiceChannelId);
    }

    static boolean notBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /** Parses an int clamped to [min, max]; missing or malformed values give {@code def}. */
    static int parseInt(String value, int def, int min, int max) {
        // Null means the key was absent; blank text fails parsing and also returns def.
        if (value == null) return def;
        try {
            int parsed = Integer.parseInt(value.trim());
            // Clamps after parsing, so parseInt("700", 10, 0, 600) gives 600. Text beyond int
            // range, such as "99999999999", throws NumberFormatException and yields def rather
            // than max.
            return Math.max(min, Math.min(max, parsed));
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
