package com.cyvatix.plugin;

import java.io.File;
import java.util.logging.Logger;

/**
 * Stand-in for the karaoke host's plugin API: what the host hands a plugin at init. Only the
 * members this plugin uses.
 */
public interface PluginContext {

    Logger getLogger();

    /** A folder of the plugin's own, for its settings and data files. */
    File getPluginDataDir();

    /** Where the host sends the filler audio while filler plays; null detaches. */
    void setFillerAudioTap(AudioTap tap);

    boolean singerExists(String singerName);

    boolean singerHasPin(String singerName);

    boolean verifySingerPin(String singerName, String pin);

    void karaokePause();

    void karaokePlay();

    /** Skips the current song. */
    void karaokeNext();

    boolean isKaraokePlaying();

    /** Position in the current song, or -1 when the player can't tell. */
    int getKaraokePositionSeconds();

    /** Length of the current song, or -1 when the player can't tell. */
    int getKaraokeLengthSeconds();
}
