package com.cyvatix.plugins.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** /iam and /whoami typed by a Discord user. */
class DiscordCommandsTest {

    @Test
    void withPinsOffIamAndWhoamiAnswerPrivatelyAtOnce() throws Exception {
        try (StandInRoom room = StandInRoom.ready("DISCORD_REQUIRE_PIN=false")) {
            room.discord.command("iam Carol Alice");
            room.await("reply to Carol (only they see it): Got it — you're **Alice**.");
            room.discord.command("whoami Carol");
            room.await("reply to Carol (only they see it): You're mapped to **Alice**.");
        }
    }

    @Test
    void withPinsOnIamAsksForThePinInADialogAndTheHostChecksIt() throws Exception {
        try (StandInRoom room = StandInRoom.ready()) {
            room.discord.command("iam Carol Bob");
            room.await("modal \"Claim your singer name\" opened for Carol: [Singer name, PIN]");
            // The text after "|" fills the dialog's PIN field; 9999 is not Bob's roster PIN, so
            // this claim is refused.
            room.discord.command("modal Carol Bob | 9999");
            room.await("reply to Carol (only they see it): That's not the PIN for **Bob**.");
            // A refused PIN leaves nothing mapped, so the user runs /iam again, this time with no
            // name, and the dialog still opens.
            room.discord.command("iam Carol");
            room.await("opened for Carol");
            room.discord.command("modal Carol Bob | 1234");
            room.await("reply to Carol (only they see it): Got it — you're **Bob**.");
            // Only one mapping exists by now, so entry 0 is Carol's successful claim of Bob.
            assertEquals("Bob", room.plugin.getSingers().entries().get(0).singerName);
        }
    }
}
