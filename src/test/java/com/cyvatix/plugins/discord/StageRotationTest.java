package com.cyvatix.plugins.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Song start and end from the host's player move "On Stage" and post to the channel. */
class StageRotationTest {

    /** A ready room where Alice has claimed her name with /iam. */
    private static StandInRoom roomWithAlice(String... settings) throws Exception {
        // PINs come off first so Alice's /iam maps without the dialog. The caller's settings
        // follow.
        String[] all = new String[settings.length + 1];
        all[0] = "DISCORD_REQUIRE_PIN=false";
        System.arraycopy(settings, 0, all, 1, settings.length);
        StandInRoom room = StandInRoom.ready(all);
        room.discord.command("iam Alice Alice");
        room.await("reply to Alice");
        return room;
    }

    @Test
    void mappedSingerInTheRoomGoesOnStageAndOffAtSongEnd() throws Exception {
        try (StandInRoom room = roomWithAlice()) {
            room.join("Alice");
            room.host.command("song Alice | Moon River | 200");
            // The grant and the post go out on their own, in either order.
            room.waitFor(() -> room.discord.printed.contains("granted On Stage to Alice"), "the grant");
            // The post ends with a mention of Alice's Discord account.
            assertTrue(room.await("Now singing: **Alice** — Moon River — <@").endsWith(">"));
            // The two lines differ only in spacing and case, so only one "Up next" is posted. Bob
            // isn't mapped, so it includes the /iam hint.
            room.host.command("next Bob | Vienna");
            room.host.command("next  bob | VIENNA");
            assertTrue(room.await("Up next: **Bob** — Vienna").contains("/iam Bob"));
            assertEquals(0, room.countOver(400, "Up next"));
            room.host.command("end");
            room.await("revoked On Stage from Alice");

            // Zed isn't mapped: the post asks for /iam, and no role is granted.
            room.host.command("song Zed | Solo | 100");
            room.await("Now singing: **Zed** — Solo\n_(no Discord account mapped — run_ `/iam Zed`");
            assertEquals(0, room.countOver(300, "granted"));
        }
    }

    @Test
    void singerWhoLeftTheRoomStillGoesOffStageAtSongEnd() throws Exception {
        try (StandInRoom room = roomWithAlice()) {
            room.join("Alice");
            room.host.command("song Alice | Moon River | 200");
            room.await("granted On Stage to Alice");
            // Leaving the channel doesn't stop the role from being revoked at song end.
            room.discord.command("leave Alice");
            room.waitFor(() -> room.plugin.getBot().membersInKaraokeChannel().stream().noneMatch(m -> m.name.equals("Alice")),
                    "Alice out of the voice channel");
            room.host.command("end");
            room.await("revoked On Stage from Alice");
        }
    }

    @Test
    void missingSingerPausesTheSongAndItResumesWhenTheyJoin() throws Exception {
        try (StandInRoom room = roomWithAlice("DISCORD_GRACE_SECONDS=30")) {
            // Alice hasn't joined, so the song holds for the 30 s grace and resumes when she
            // arrives.
            room.host.command("song Alice | Moon River | 200");
            room.await("you're up! Join the karaoke channel — starting in 30s");
            assertFalse(room.host.isKaraokePlaying());
            room.join("Alice");
            room.await("**Alice** is here — here we go!");
            room.waitFor(room.host::isKaraokePlaying, "the song to resume");
        }
    }

    @Test
    void missingSingerIsSkippedWhenTheGraceRunsOutOrAtOnceWithNoGrace() throws Exception {
        // A grace longer than the leave debounce: the absence during the hold is not a leave too.
        ByteArrayOutputStream player = new ByteArrayOutputStream();
        // Standard output is captured to count the player's skip lines, and it is restored in
        // finally.
        PrintStream out = System.out;
        System.setOut(new PrintStream(player, true, StandardCharsets.UTF_8));
        try (StandInRoom room = roomWithAlice("DISCORD_GRACE_SECONDS=6", "DISCORD_SKIP_WHEN_SINGER_LEAVES=true")) {
            room.host.command("song Alice | Moon River | 200");
            room.await("you're up!");
            room.await("No sign of **Alice** — moving on.");
            room.waitFor(() -> room.host.getKaraokeLengthSeconds() == -1, "the player to skip the song");
            StandInRoom.sleep(2000);
            // Exactly one skip: grace expiry and leave handling must not both skip. The -1 limit
            // keeps trailing pieces so the count is exact.
            assertEquals(1, player.toString(StandardCharsets.UTF_8).split("next: skipping the song", -1).length - 1);
            // Her absence during the hold is not reported as a leave.
            assertTrue(room.discord.printed.stream().noneMatch(l -> l.contains("left the channel")));
        } finally {
            System.setOut(out);
        }
        // With zero grace, the missing singer is skipped at once and the skip is posted to
        // #announcements.
        try (StandInRoom room = roomWithAlice("DISCORD_GRACE_SECONDS=0")) {
            room.host.command("song Alice | Moon River | 200");
            assertTrue(room.await("isn't here — skipping **Alice**.").startsWith("#announcements: ⏭ <@"));
            room.waitFor(() -> room.host.getKaraokeLengthSeconds() == -1, "the player to skip the song");
        }
    }

    @Test
    void singerWhoLeavesIsSkippedOrOnlyAnnouncedBySetting() throws Exception {
        // The skip setting decides whether a singer leaving mid-song skips the song or only gets
        // announced.
        try (StandInRoom room = roomWithAlice("DISCORD_SKIP_WHEN_SINGER_LEAVES=true")) {
            room.join("Alice");
            room.host.command("song Alice | Moon River | 200");
            room.await("granted On Stage to Alice");
            room.discord.command("leave Alice");
            room.await("**Alice** left the channel — moving on.");
            room.waitFor(() -> room.host.getKaraokeLengthSeconds() == -1, "the player to skip the song");
        }
        try (StandInRoom room = roomWithAlice()) {
            room.join("Alice");
            room.host.command("song Alice | Moon River | 200");
            room.await("granted On Stage to Alice");
            room.discord.command("leave Alice");
            room.await("**Alice** left the channel — letting the track play out.");
            // Without the setting, the player keeps going after she leaves.
            assertTrue(room.host.isKaraokePlaying());
        }
    }
}
