package com.cyvatix.plugins.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import examplehost.ExampleHost;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Init and shutdown, as the host calls them. */
class PluginStartTest {

    @Test
    void staysOfflineWhenDisabledOrNotConfigured() throws Exception {
        // With no settings file, the plugin stays disabled.
        try (StandInRoom room = new StandInRoom()) {
            assertEquals("Disabled", room.plugin.getStatusText());
        }
        // A token alone, with no server or channel, is not enough to connect.
        try (StandInRoom room = new StandInRoom("DISCORD_ENABLED=true", "DISCORD_BOT_TOKEN=$TOKEN")) {
            assertEquals("Not configured yet", room.plugin.getStatusText());
            assertFalse(room.plugin.getBot().isReady());
        }
    }

    @Test
    void connectsFromSavedFilesAndShutdownClearsTheStageAndReopensTheRoom() throws Exception {
        try (StandInRoom room = StandInRoom.ready("DISCORD_REQUIRE_PIN=false", "DISCORD_OPENMIC_MODE=OFF")) {
            room.discord.command("iam Alice Alice");
            room.await("reply to Alice");
            room.join("Alice");
            room.host.command("song Alice | Moon River | 200");
            room.await("granted On Stage to Alice");
            // Carol's join reaches the bot after Alice's new role: once the bot sees her, it knows who is on stage.
            room.join("Carol");

            // Only lines printed after shutdown starts count.
            int before = room.discord.printed.size();
            room.plugin.shutdown();
            // shutdown can return while its last request is still on the wire: both lines, in either order.
            for (String line : List.of("revoked On Stage from Alice", "override on #Karaoke for @everyone: allow [] deny []")) {
                room.waitFor(() -> room.discord.printed.subList(before, room.discord.printed.size()).contains(line), line);
            }
            assertFalse(room.plugin.getBot().isReady());

            // The next start reads both files back and connects by itself.
            ExampleHost again = new ExampleHost(room.dataDir, new File(room.dataDir, "roster.tsv"));
            again.plugin.init(again);
            assertEquals(1, again.plugin.getSingers().size());
            room.waitFor(() -> again.plugin.getBot().isReady(), "the restarted plugin to connect");
            // Shutting down the second plugin keeps its bot from outliving the test.
            again.plugin.shutdown();
        }
    }
}
