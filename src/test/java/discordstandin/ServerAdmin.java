package discordstandin;

import net.dv8tion.jda.api.utils.data.DataObject;

/** What a server admin changes in the stand-in's guild, done before the bot connects. */
public final class ServerAdmin {

    private ServerAdmin() {}

    /**
     * Sends no gateway event, so call this before the bot connects.
     */
    public static void takeManageRolesFromTheBot(DiscordStandIn discord) {
        DataObject role = discord.roles.get(discord.botRoleId);
        role.put("permissions", Long.toString(role.getLong("permissions") & ~DiscordStandIn.MANAGE_ROLES));
    }

    /**
     * Position 2 outranks the bot's role, so granting this role is refused.
     */
    public static void addRoleAboveTheBot(DiscordStandIn discord, String name) {
        long id = discord.guildId + 1_000_000;
        discord.roles.put(id, DiscordStandIn.role(id, name, 2, 0L));
    }
}
