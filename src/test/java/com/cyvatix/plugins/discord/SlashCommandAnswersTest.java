package com.cyvatix.plugins.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The answers to /iam and /whoami: DiscordPartyPlugin as the CommandHandler DiscordBot calls. */
class SlashCommandAnswersTest {

    @TempDir
    Path dir;

    /**
     * Writes the settings and the roster into the temp folder, then starts a host on them.
     */
    private DiscordPartyPlugin plugin(String settings) throws Exception {
        Files.writeString(dir.resolve("discord.properties"), settings);
        Files.writeString(dir.resolve("roster.tsv"), "Bob\t1234\nAlice\n");
        ExampleHost host = new ExampleHost(dir.toFile(), dir.resolve("roster.tsv").toFile());
        host.plugin.init(host);
        return host.plugin;
    }

    @Test
    void withPinsOffAnyNameIsClaimedAndABlankNameUnmaps() throws Exception {
        DiscordPartyPlugin plugin = plugin("DISCORD_REQUIRE_PIN=false");
        // The name is trimmed, and its underscore appears in the reply escaped with a backslash.
        assertTrue(plugin.onIam("7", "ann", "  Zed_1 ", null).startsWith("Got it — you're **Zed\\_1**"));
        assertEquals("You're mapped to **Zed\\_1**.", plugin.onWhoAmI("7"));
        assertEquals(SingerMap.Origin.SLASH, plugin.getSingers().forUser("7").origin);
        assertTrue(plugin.onIam("7", "ann", " ", null).startsWith("Cleared"));
        assertTrue(plugin.onWhoAmI("7").startsWith("You're not mapped yet"));
        // A null name for a user who has no mapping gets its own reply instead of "Cleared".
        assertEquals("You weren't mapped to anything.", plugin.onIam("7", "ann", null, null));
    }

    @Test
    void withPinsOnOnlyTheRightPinClaimsAndEachRefusalSaysWhy() throws Exception {
        // An empty settings file, so PINs are required by default.
        DiscordPartyPlugin plugin = plugin("");
        assertTrue(plugin.isPinRequired());
        assertTrue(plugin.onIam("7", "ann", "Nobody", "1").startsWith("I can't find a singer called **Nobody**"));
        assertTrue(plugin.onIam("7", "ann", "Alice", "").startsWith("**Alice** doesn't have a PIN yet"));
        assertTrue(plugin.onIam("7", "ann", "Bob", "4321").startsWith("That's not the PIN for **Bob**"));
        // None of the three refusals added a mapping.
        assertEquals(0, plugin.getSingers().size());
        // "bob " matches Bob on the roster, yet the name stored is the typed one, trimmed: "bob".
        assertTrue(plugin.onIam("7", "ann", "bob ", "1234").startsWith("Got it — you're **bob**"));
        assertEquals("bob", plugin.getSingers().forUser("7").singerName);
    }

    @Test
    void tenWrongPinsLockTheUserOutEvenForTheRightPin() throws Exception {
        DiscordPartyPlugin plugin = plugin("");
        // Ten wrong PINs from user 7 start the cool-off, which shows as an error status naming the
        // Discord name "ann".
        for (int i = 0; i < 10; i++) plugin.onIam("7", "ann", "Bob", "0000");
        assertTrue(plugin.isStatusError() && plugin.getStatusText().startsWith("PIN cool-off: ann"));
        // A lockout refuses even the right PIN and gives the wait in minutes.
        assertEquals("Too many attempts. Try again in about 2 minute(s), or ask the KJ to map you.",
                plugin.onIam("7", "ann", "Bob", "1234"));
        // The lockout is kept per user id, so user 8 with the right PIN still gets in.
        assertTrue(plugin.onIam("8", "ben", "Bob", "1234").startsWith("Got it"), "others may still try");
    }
}
