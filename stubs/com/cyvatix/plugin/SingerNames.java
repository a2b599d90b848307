package com.cyvatix.plugin;

import java.util.Locale;

/**
 * Stand-in for the karaoke host's plugin API: the key by which the host matches singer names.
 */
public final class SingerNames {

    private SingerNames() {}

    /**
     * Case, surrounding spaces and runs of spaces don't matter; null or blank gives "".
     */
    public static String normalize(String name) {
        if (name == null) return "";
        return name.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }
}
