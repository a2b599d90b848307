package com.cyvatix.plugins.discord;

import static org.junit.jupiter.api.Assertions.fail;

import discordstandin.DiscordStandIn;
import examplehost.ExampleHost;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The Discord stand-in and the example host with the real plugin in it, joined as the host joins
 * them, for tests that run a job end to end. Singers on the roster: Bob (PIN 1234), Alice (no PIN).
 */
final class StandInRoom implements AutoCloseable {

    final DiscordStandIn discord;
    final ExampleHost host;
    final DiscordPartyPlugin plugin;
    final File dataDir;
    private int seen;

    /** Starts the stand-in, writes {@code settings} (lines of discord.properties) and inits the plugin. */
    StandInRoom(String... settings) throws Exception {
        discord = new DiscordStandIn(0);
        System.setProperty("qup.discord.url", "http://localhost:" + discord.getListeningPort() + "/");
        dataDir = Files.createTempDirectory("discord-room").toFile();
        File roster = new File(dataDir, "roster.tsv");
        Files.writeString(roster.toPath(), "Bob\t1234\nAlice\n");
        Files.writeString(new File(dataDir, "discord.properties").toPath(), String.join("\n", settings)
                .replace("$TOKEN", discord.token).replace("$GUILD", Long.toString(discord.guildId))
                .replace("$VOICE", Long.toString(discord.voiceChannelId))
                .replace("$TEXT", Long.toString(discord.textChannelId)));
        host = new ExampleHost(dataDir, roster);
        plugin = host.plugin;
        plugin.init(host);
    }

    /** Enabled and configured: it connects at init; "Set up my channel" then runs once. */
    static StandInRoom ready(String... more) throws Exception {
        List<String> settings = new ArrayList<>(List.of("DISCORD_ENABLED=true", "DISCORD_BOT_TOKEN=$TOKEN",
                "DISCORD_GUILD_ID=$GUILD", "DISCORD_VOICE_CHANNEL_ID=$VOICE", "DISCORD_ANNOUNCE_CHANNEL_ID=$TEXT"));
        settings.addAll(List.of(more));
        StandInRoom room = new StandInRoom(settings.toArray(new String[0]));
        // Setup needs a connected bot. Awaiting the registration line moves the cursor past
        // setup's own output, so a test's later awaits start after it.
        room.waitFor(() -> room.plugin.getBot().isReady(), "the bot to connect");
        List<List<String>> report = new CopyOnWriteArrayList<>();
        room.plugin.setupChannelAsync(report::add);
        room.waitFor(() -> !report.isEmpty(), "setup to finish");
        room.await("commands registered");
        return room;
    }

    /** A stand-in user joins the voice channel; returns once the bot sees them there. */
    void join(String user) {
        discord.command("join " + user);
        waitFor(() -> plugin.getBot().membersInKaraokeChannel().stream().anyMatch(m -> m.name.equals(user)),
                user + " in the voice channel");
    }

    /** The next line the stand-in prints that contains {@code text}, after the last one awaited. */
    String await(String text) {
        // Each matched line advances the cursor, so one line satisfies at most one await. It polls
        // every 20 ms for up to 10 s.
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            List<String> lines = discord.printed;
            for (int i = seen; i < lines.size(); i++) {
                if (lines.get(i).contains(text)) {
                    seen = i + 1;
                    return lines.get(i);
                }
            }
            sleep(20);
        }
        // fail throws, so this return never completes.
        return fail("the stand-in never printed \"" + text + "\"; it printed " + discord.printed.subList(seen, discord.printed.size()));
    }

    /** How many lines printed from now on, over {@code ms}, contain {@code text}. */
    long countOver(long ms, String text) {
        // Only lines printed during the sleep count, and the cursor used by await is left alone.
        int from = discord.printed.size();
        sleep(ms);
        return discord.printed.subList(from, discord.printed.size()).stream().filter(l -> l.contains(text)).count();
    }

    void waitFor(BooleanSupplier condition, String what) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            sleep(20);
        }
    }

    /** Clicks the settings pane's button with this text, on the event thread. */
    void click(String text) throws Exception {
        // Swing components are touched only on the event thread; invokeAndWait throws if it is
        // called from that thread itself.
        SwingUtilities.invokeAndWait(() -> button(plugin.getConfigPanel(), text).doClick());
    }

    /** Pastes a token into the pane and clicks Connect. */
    void connectFromPane(String token) throws Exception {
        SwingUtilities.invokeAndWait(() -> find(plugin.getConfigPanel(), JPasswordField.class).get(0).setText(token));
        click("Connect");
    }

    static AbstractButton button(Container pane, String text) {
        return find(pane, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + text));
    }

    /** Waits until the pane's report box says {@code text}, and returns all it says. */
    String report(String text) throws Exception {
        String[] shown = new String[1];
        // BooleanSupplier can't throw checked exceptions, so failures from invokeAndWait are
        // rethrown unchecked. The array carries the text out of the lambda.
        waitFor(() -> {
            try {
                SwingUtilities.invokeAndWait(() -> shown[0] = find(plugin.getConfigPanel(), JTextArea.class).get(0).getText());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return shown[0].contains(text);
        }, "the report to say \"" + text + "\"");
        return shown[0];
    }

    static <T> List<T> find(Container root, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) out.add(type.cast(c));
            // The search is depth first, so a matching container comes before its own matches.
            if (c instanceof Container) out.addAll(find((Container) c, type));
        }
        return out;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set, so later sleeps return at once and polling spins until
            // its deadline.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        plugin.shutdown();
        discord.stop();
    }
}
