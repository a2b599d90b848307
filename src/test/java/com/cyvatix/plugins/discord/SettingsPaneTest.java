package com.cyvatix.plugins.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.Test;

/** The settings tab's sections and buttons, against the Discord stand-in. */
class SettingsPaneTest {

    @Test
    void saveAndClosingTheTabWriteTheSettingsTheNextStartShows() throws Exception {
        try (StandInRoom room = new StandInRoom()) {
            JPanel pane = room.plugin.getConfigPanel();
            List<String> sections = new ArrayList<>();
            for (JPanel p : StandInRoom.find(pane, JPanel.class)) {
                if (p.getBorder() instanceof TitledBorder) sections.add(((TitledBorder) p.getBorder()).getTitle());
            }
            // Section titles are read from TitledBorders in component order, so this also fixes
            // the order of the sections.
            assertEquals(List.of("Bot", "Server & channels", "Show rules", "Singer mapping"), sections);

            // Component changes are made inside invokeAndWait on the event thread, as Swing
            // requires, and the test waits until they finish.
            SwingUtilities.invokeAndWait(() -> {
                // The first spinner found is the grace setting, as the saved graceSeconds of 90
                // shows.
                StandInRoom.find(pane, JSpinner.class).get(0).setValue(90);
                StandInRoom.button(pane, "Always — never lock the room (badges and paging still run)").doClick();
            });
            room.click("Save settings");
            File file = new File(room.dataDir, "discord.properties");
            assertEquals(90, DiscordConfig.load(file).graceSeconds);
            assertEquals(DiscordConfig.OpenMic.ALWAYS, DiscordConfig.load(file).openMicMode);

            String skip = "Skip the song if the singer leaves the channel mid-song";
            SwingUtilities.invokeAndWait(() -> StandInRoom.button(pane, skip).doClick());
            // Closing the tab without clicking Save must also write the changed checkbox to the
            // file.
            room.plugin.onConfigPanelClosed();
            assertTrue(DiscordConfig.load(file).skipWhenSingerLeaves);

            // A second host on the same folder reads the saved file the way a fresh start would.
            ExampleHost next = new ExampleHost(room.dataDir, new File(room.dataDir, "roster.tsv"));
            next.plugin.init(next);
            JPanel again = next.plugin.getConfigPanel();
            assertEquals(90, StandInRoom.find(again, JSpinner.class).get(0).getValue());
            assertTrue(StandInRoom.button(again, skip).isSelected());
            // Shutting it down keeps the second plugin from outliving the test.
            next.plugin.shutdown();
        }
    }

    @Test
    void connectRefusesABlankOrWrongTokenAndSavesTheOneThatWorks() throws Exception {
        try (StandInRoom room = new StandInRoom()) {
            // The token field is still empty, so Connect must refuse before trying.
            room.click("Connect");
            room.report("Paste a bot token first.");
            room.connectFromPane("not-the-token");
            room.report("Connect failed — see the status line above.");
            // A wrong token leaves the exception's name on the status line.
            assertTrue(room.plugin.getStatusText().startsWith("Connect failed: InvalidTokenException"));
            room.connectFromPane(room.discord.token);
            room.report("Connected. Pick your server and channels");
            // Only a token that actually connected is saved, and it is saved with enabled set to
            // true.
            DiscordConfig saved = DiscordConfig.load(new File(room.dataDir, "discord.properties"));
            assertTrue(saved.enabled);
            assertEquals(room.discord.token, saved.botToken);
        }
    }

    @Test
    void disconnectUnlocksTheRoom() throws Exception {
        try (StandInRoom room = StandInRoom.ready("DISCORD_OPENMIC_MODE=OFF")) {
            room.click("Disconnect");
            room.report("Disconnected. The room has been unlocked and the stage cleared.");
            room.await("@everyone: allow [] deny []");
            room.waitFor(() -> room.plugin.getStatusText().equals("Disconnected"), "the status line");
        }
    }

    @Test
    void inviteUrlNeedsAConnectedBotAndNamesTheApplication() throws Exception {
        try (StandInRoom room = new StandInRoom()) {
            room.click("Copy invite URL");
            room.report("Connect first — the invite URL needs the bot's application id.");
            room.connectFromPane(room.discord.token);
            room.report("Connected.");
            room.click("Copy invite URL");
            String report = room.report("client_id=" + room.discord.appId + "&");
            assertTrue(report.endsWith("&permissions=2419067904&scope=bot%20applications.commands"), report);
        }
    }

    @Test
    void pickersListTheBotsServerAndChannelsAndRefreshFollowsTheBot() throws Exception {
        try (StandInRoom room = new StandInRoom()) {
            room.connectFromPane(room.discord.token);
            room.report("Connected.");
            List<JComboBox<?>> boxes = new ArrayList<>();
            for (JComboBox<?> box : StandInRoom.find(room.plugin.getConfigPanel(), JComboBox.class)) boxes.add(box);
            // Each box's items as one list string: the server, the voice channel, then the
            // announce channel with "(none)" first.
            assertEquals(List.of("[Karaoke Night]", "[Karaoke]", "[(none), #announcements]"), items(boxes));

            room.click("Disconnect");
            room.report("Disconnected.");
            room.click("Refresh lists");
            // After a disconnect, refresh empties the server and voice lists, while the announce
            // list keeps its "(none)" choice.
            assertEquals(List.of("[]", "[]", "[(none)]"), items(boxes));
        }
    }

    @Test
    void mappingTableShowsIamClaimsAndDeletesRowsAndSuggestionsAreWhoIsInTheRoom() throws Exception {
        try (StandInRoom room = StandInRoom.ready("DISCORD_REQUIRE_PIN=false")) {
            room.discord.command("iam Alice Alice");
            room.await("reply to Alice");
            JTable table = StandInRoom.find(room.plugin.getConfigPanel(), JTable.class).get(0);
            room.waitFor(() -> table.getRowCount() == 1, "the /iam row");
            SwingUtilities.invokeAndWait(() -> {
                // The first column starts with the Discord name and a parenthesised part, the
                // second holds the singer, the third the origin "slash".
                assertTrue(String.valueOf(table.getValueAt(0, 0)).startsWith("Alice  ("));
                assertEquals("Alice", table.getValueAt(0, 1));
                assertEquals("slash", table.getValueAt(0, 2));
            });

            room.join("Carol");
            // Carol is listed because she joined; Alice claimed a name but never joined the
            // channel.
            assertEquals("[Carol]", room.plugin.getBot().membersInKaraokeChannel().toString());

            SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
            room.click("Delete row");
            room.report("Removed the mapping for Alice.");
            // A new SingerMap on the same file shows that the delete was saved, not just removed
            // from the table.
            assertEquals(0, new SingerMap(new File(room.dataDir, "singer-map.tsv")).size());
        }
    }

    /**
     * Reads every combo box's items on the event thread and returns one list string per box, in
     * the order given.
     */
    private static List<String> items(List<JComboBox<?>> boxes) throws Exception {
        List<String> out = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            for (JComboBox<?> box : boxes) {
                List<Object> items = new ArrayList<>();
                for (int i = 0; i < box.getItemCount(); i++) items.add(box.getItemAt(i));
                out.add(items.toString());
            }
        });
        return out;
    }
}
