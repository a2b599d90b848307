package com.cyvatix.plugin;

import javax.swing.JPanel;

/**
 * Stand-in for the karaoke host's plugin API: a plugin the host loads, shows a settings tab for,
 * and tells about playback. Only the members this plugin uses.
 */
public interface PlaybackListenerPlugin {

    String getId();

    String getName();

    String getVersion();

    String getAuthor();

    String getDescription();

    void init(PluginContext context);

    /** The plugin's settings tab. */
    JPanel getConfigPanel();

    /** The host closed the settings tab. */
    void onConfigPanelClosed();

    void shutdown();

    void onSongStarted(PlaybackEvent event);

    void onSongEnded();

    /** The host knows which song comes next. */
    void onNextSongPrefetch(PlaybackEvent next);
}
