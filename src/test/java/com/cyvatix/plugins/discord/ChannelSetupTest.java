package com.cyvatix.plugins.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import discordstandin.ServerAdmin;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

/** "Set up my channel". */
class ChannelSetupTest {

    @Test
    void setupGrantsTheBotFirstThenMakesTheRoleLocksTheRoomAndRegistersCommands() throws Exception {
        // Open-mic is OFF here, so the last lock step must deny VOICE_SPEAK to @everyone rather
        // than leave the room open.
        try (StandInRoom room = new StandInRoom("DISCORD_ENABLED=true", "DISCORD_BOT_TOKEN=$TOKEN",
                "DISCORD_GUILD_ID=$GUILD", "DISCORD_VOICE_CHANNEL_ID=$VOICE", "DISCORD_OPENMIC_MODE=OFF")) {
            room.waitFor(() -> room.plugin.getBot().isReady(), "the bot to connect");
            room.click("Set up my channel");
            String report = room.report("Room is ready.");
            assertTrue(report.startsWith("OK    Pre-flight passed"), report);
            assertTrue(report.contains("OK    Created the \"On Stage\" role.\nOK    Bot's role outranks \"On Stage\"."), report);
            // await only searches forward from the last line it matched, so these five awaits also
            // fix the order: the bot's own channel override comes first, then the role is created,
            // then the role is allowed to speak, then the room is locked, then commands are
            // registered.
            room.await("override on #Karaoke for Party Bot: allow [VIEW_CHANNEL, MANAGE_ROLES, MANAGE_PERMISSIONS, VOICE_CONNECT, VOICE_SPEAK]");
            room.await("role created: On Stage");
            room.await("override on #Karaoke for role On Stage: allow [VOICE_SPEAK] deny []");
            room.await("override on #Karaoke for @everyone: allow [] deny [VOICE_SPEAK]");
            room.await("commands registered: [/iam, /whoami]");
            // The role id saved to discord.properties must equal the one the live bot holds, which
            // shows setup both stored the role and applied it.
            String roleId = DiscordConfig.load(new File(room.dataDir, "discord.properties")).onStageRoleId;
            assertEquals(roleId, room.plugin.getBot().getRoleId());

            room.click("Set up my channel");
            room.report("OK    Found the \"On Stage\" role.");
            // countOver counts only the lines printed during its 200 ms wait, so zero here means
            // the second run created no new role.
            assertEquals(0, room.countOver(200, "role created"));
        }
    }

    @Test
    void setupChangesNothingWithoutServerOrChannelOrWhenTheBotMayNotManageTheRole() throws Exception {
        try (StandInRoom room = new StandInRoom()) {
            // Both faults are set up before connecting, so the third report can list them together
            // on separate lines.
            ServerAdmin.takeManageRolesFromTheBot(room.discord);
            ServerAdmin.addRoleAboveTheBot(room.discord, "On Stage");
            DiscordBot bot = room.plugin.getBot();
            assertTrue(bot.connect(room.discord.token));
            // setTargets has not been called yet, so setup has no server to work on.
            assertEquals(List.of("FAIL  No server selected, or bot not in it."), bot.setupChannel());
            bot.setTargets(Long.toString(room.discord.guildId), "42", "", "");
            assertEquals(List.of("FAIL  Karaoke voice channel not found."), bot.setupChannel());

            bot.setTargets(Long.toString(room.discord.guildId), Long.toString(room.discord.voiceChannelId), "", "");
            List<String> report = bot.setupChannel();
            assertEquals("FAIL  Can't set up this channel yet — nothing was changed:", report.get(0));
            assertTrue(report.get(1).contains("The bot doesn't have Manage Roles."), report.get(1));
            assertTrue(report.get(2).contains("The bot's role sits BELOW \"On Stage\""), report.get(2));
            // The report says nothing was changed; this checks it by finding no override line in
            // the 200 ms after the failed setup.
            assertEquals(0, room.countOver(200, "override"));
        }
    }
}
