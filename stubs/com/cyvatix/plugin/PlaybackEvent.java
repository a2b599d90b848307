package com.cyvatix.plugin;

/**
 * Stand-in for the karaoke host's plugin API: one song (or filler track) as the player reports it.
 */
public class PlaybackEvent {

    private final String singerName;
    private final String songTitle;
    private final int songLength;
    private final boolean filler;

    public PlaybackEvent(String singerName, String songTitle, int songLength, boolean filler) {
        this.singerName = singerName;
        this.songTitle = songTitle;
        this.songLength = songLength;
        this.filler = filler;
    }

    public boolean isFiller() { return filler; }

    public String getSingerName() { return singerName; }

    public String getSongTitle() { return songTitle; }

    /** Length in seconds, or 0 when unknown. */
    public int getSongLength() { return songLength; }
}
