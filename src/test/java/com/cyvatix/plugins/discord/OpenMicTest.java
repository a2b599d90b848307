package com.cyvatix.plugins.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Who may speak besides the singer, by the open-mic setting. */
class OpenMicTest {

    private static final String OPEN = "@everyone: allow [] deny []";
    private static final String LOCKED = "@everyone: allow [] deny [VOICE_SPEAK]";

    @Test
    void offKeepsTheRoomLockedAndAlwaysKeepsItOpen() throws Exception {
        try (StandInRoom room = StandInRoom.ready("DISCORD_OPENMIC_MODE=OFF")) {
            room.host.command("song Zed | Solo | 100");
            room.host.command("end");
            // In OFF mode the end of a song must not open the room; 500 ms with no OPEN line is
            // the check.
            assertEquals(0, room.countOver(500, OPEN));
        }
        try (StandInRoom room = StandInRoom.ready("DISCORD_OPENMIC_MODE=ALWAYS")) {
            room.await(OPEN);
            room.host.command("song Zed | Solo | 100");
            // In ALWAYS mode a song start must not lock the room.
            assertEquals(0, room.countOver(500, LOCKED));
        }
    }

    @Test
    void onOpensBetweenSongsAndWhileThePlayerIsPaused() throws Exception {
        // Start and end windows of 0 seconds mean only the gap between songs and a paused player
        // open the room.
        try (StandInRoom room = StandInRoom.ready("DISCORD_OPENMIC_START_SECONDS=0", "DISCORD_OPENMIC_END_SECONDS=0")) {
            room.await(OPEN);
            room.host.command("song Zed | Solo | 100");
            room.await(LOCKED);
            room.host.karaokePause();
            room.await(OPEN);
            room.host.karaokePlay();
            room.await(LOCKED);
            room.host.command("end");
            room.await(OPEN);
        }
    }

    @Test
    void onOpensForTheFirstAndLastSecondsOfASong() throws Exception {
        try (StandInRoom room = StandInRoom.ready("DISCORD_OPENMIC_START_SECONDS=1", "DISCORD_OPENMIC_END_SECONDS=1")) {
            room.await(OPEN);
            // The song's last field is its length: 3 s with 1 s open at each end locks at about 1
            // s and reopens at about 2 s, which the integer divisions by 1000 below check.
            room.host.command("song Zed | Solo | 3");
            long started = System.currentTimeMillis();
            room.await(LOCKED);
            long locked = System.currentTimeMillis() - started;
            room.await(OPEN);
            long reopened = System.currentTimeMillis() - started;
            assertEquals(1, locked / 1000, "locked after the first second: " + locked);
            assertEquals(2, reopened / 1000, "open for the last second: " + reopened);
        }
    }

    @Test
    void theRoomLocksAgainWhenItsControllerStartsAfterAStop() throws Exception {
        try (StandInRoom room = StandInRoom.ready("DISCORD_OPENMIC_MODE=OFF")) {
            // Stopping the room's controller opens the room even in OFF mode, and starting it
            // again must lock it.
            room.plugin.getRoom().stop(true);
            room.await(OPEN);
            room.plugin.getRoom().start();
            room.await(LOCKED);
        }
    }
}
