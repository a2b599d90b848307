package com.cyvatix.plugins.discord;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.audio.AudioSendHandler;
import net.dv8tion.jda.api.components.label.Label;
import net.dv8tion.jda.api.components.textinput.TextInput;
import net.dv8tion.jda.api.components.textinput.TextInputStyle;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.PermissionOverride;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.UserSnowflake;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.entities.channel.concrete.VoiceChannel;
import net.dv8tion.jda.api.events.interaction.ModalInteractionEvent;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.session.ReadyEvent;
import net.dv8tion.jda.api.exceptions.ContextException;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.callbacks.IReplyCallback;
import net.dv8tion.jda.api.interactions.commands.OptionMapping;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData;
import net.dv8tion.jda.api.interactions.modals.ModalMapping;
import net.dv8tion.jda.api.managers.AudioManager;
import net.dv8tion.jda.api.modals.Modal;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.MemberCachePolicy;
import net.dv8tion.jda.api.utils.SessionControllerAdapter;
import net.dv8tion.jda.api.utils.cache.CacheFlag;

/**
 * The bot: one {@link JDA} connection, the {@code /iam} and {@code /whoami}
 * slash commands, and the stage-role rotation — granting the "On Stage"
 * role to whoever is singing and revoking it when they're done.
 *
 * <h2>How the Discord side works</h2>
 * Speaking is decided per voice channel by permission overrides:
 *
 * <ul>
 *   <li>{@code @everyone}: {@code Speak} <b>denied</b> — everyone joins,
 *       listens and stays muted. ({@link #setRoomOpen} toggles this.)
 *   <li>the "On Stage" role: {@code Speak} allowed on that channel, so whoever
 *       holds the role is unmuted <b>for that channel only</b>.
 *   <li>the bot: View Channel, Connect, {@code Speak} <b>and Manage
 *       Permissions</b> on that channel — so it can write the overrides, and
 *       its filler audio actually transmits.
 * </ul>
 *
 * {@link #setupChannel} writes the bot's own override <b>first</b>, then the
 * role's, then the {@code @everyone} deny, so a failure part-way never leaves
 * the room locked.
 *
 * Most failures are logged or reported as text rather than thrown into the app.
 */
public class DiscordBot {

  /** Receives connection status; {@code warning} marks failures. */
  public interface StatusListener {
    void onStatus(String message, boolean warning);
  }

  /**
   * The slash commands' handlers. Each returns the text to reply ephemerally —
   * replies are never public, so a PIN is never shown in a channel.
   */
  public interface CommandHandler {
    /** {@code /iam} — claim a singer name. */
    String onIam(String userId, String displayName, String singerName, String pin);

    /** {@code /whoami}. */
    String onWhoAmI(String userId);

    /** Whether this venue has PINs on (drives the modal vs. direct reply). */
    boolean isPinRequired();
  }

  /** A Discord id paired with a display name. */
  public static class NamedId {
    public final String id;
    public final String name;

    public NamedId(String id, String name) {
      this.id = id;
      this.name = name;
    }

    @Override
    public String toString() {
      return name;
    }

    @Override
    public boolean equals(Object o) {
      // Equality and hashing use only the id, so two entries with the same id but different names
      // count as equal.
      return (o instanceof NamedId) && ((NamedId) o).id.equals(id);
    }

    @Override
    public int hashCode() {
      return id.hashCode();
    }
  }

  public static final String ON_STAGE_ROLE = "On Stage";

  private static final long REST_TIMEOUT_MS = 5_000L;

  private final Logger log;
  private final StatusListener status;
  private final CommandHandler commands;

  private volatile JDA jda;

  private volatile String guildId = "";
  private volatile String voiceChannelId = "";
  private volatile String announceChannelId = "";
  private volatile String roleId = "";

  public DiscordBot(Logger log, StatusListener status, CommandHandler commands) {
    this.log = log;
    this.status = status;
    this.commands = commands;
  }

  /**
   * GUILD_VOICE_STATES + the VOICE_STATE cache flag are the pair that let JDA
   * keep a voice-state cache at all: without them {@code VoiceChannel.getMembers()}
   * comes back empty and nobody ever "shows up".
   */
  JDABuilder newBuilder(String token) {
    // createLight turns off most caches, so only the voice-state cache enabled here is kept, and
    // members are cached only while they are in voice or hold On Stage, so that a singer who
    // leaves voice can still be taken off stage.
    JDABuilder builder = JDABuilder.createLight(token, EnumSet.of(GatewayIntent.GUILD_VOICE_STATES))
        .enableCache(CacheFlag.VOICE_STATE)
        .setMemberCachePolicy(MemberCachePolicy.VOICE.or(
            m -> m.getRoles().stream().anyMatch(r -> r.getId().equals(roleId))))
        .setAutoReconnect(true);
    // Set only to run against a Discord stand-in: its REST API and gateway share one http:// URL.
    String url = System.getProperty("qup.discord.url");
    if (url == null) {
      return builder;
    }
    return builder.setRestConfig(new RestConfig().setBaseUrl(url))
        .setSessionController(new SessionControllerAdapter() {
          @Override
          public String getGateway() {
            return "ws" + url.substring(4);
          }
        });
  }

  /** Connects (blocking until ready) and registers the listener. */
  public boolean connect(String token) {
    // Any earlier client is shut down first, so calling connect twice never leaves two gateway
    // sessions open; a blank token still ends with no connection.
    disconnect();
    if (token == null || token.trim().isEmpty()) {
      fire("No bot token set", true);
      return false;
    }
    JDA client = null;
    try {
      fire("Connecting...", false);
      client = newBuilder(token.trim()).addEventListeners(new Listener()).build();
      client.awaitReady();
      // Published only after awaitReady returns, so other threads never see a client that is still
      // logging in.
      this.jda = client;
      fire(
          "Connected as " + client.getSelfUser().getName()
              + " (" + client.getGuilds().size() + " server(s))",
          false);
      return true;
    } catch (InterruptedException e) {
      // Restores the interrupt flag that awaitReady cleared, so the calling thread can still see
      // it was interrupted.
      Thread.currentThread().interrupt();
      client.shutdownNow();
      fire("Connect interrupted", true);
      return false;
    } catch (Throwable t) {
      // A failed build or awaitReady leaves no half-connected client; guild(), role() and the rest
      // then simply return null or empty.
      this.jda = null;
      if (client != null) client.shutdownNow();
      fire("Connect failed: " + rootMessage(t), true);
      log.warning("Discord connect failed: " + t);
      return false;
    }
  }

  public void disconnect() {
    JDA client = this.jda;
    // Cleared before shutdown, so concurrent callers stop using the client at once, and a second
    // disconnect returns early without firing "Disconnected" again.
    this.jda = null;
    if (client == null) {
      return;
    }
    try {
      // Audio is closed before shutdown; any failure here is ignored so that the shutdown
      // itself always runs.
      AudioManager audio = audioManager(client);
      if (audio != null && audio.isConnected()) {
        audio.closeAudioConnection();
      }
    } catch (Throwable ignored) {
    }
    try {
      // Requests already queued (clearing the stage, reopening the room) still go out, for up to
      // the REST timeout.
      client.shutdown();
      if (!client.awaitShutdown(REST_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
        client.shutdownNow();
      }
    } catch (Throwable t) {
      log.warning("Discord shutdown: " + t);
    }
    fire("Disconnected", false);
  }

  public boolean isReady() {
    JDA client = this.jda;
    return client != null && client.getStatus() == JDA.Status.CONNECTED;
  }

  // --- targets ----------------------------------------------------------------

  /** Where the rotation happens. */
  public void setTargets(String guildId, String voiceChannelId, String announceChannelId, String roleId) {
    this.guildId = nz(guildId);
    this.voiceChannelId = nz(voiceChannelId);
    this.announceChannelId = nz(announceChannelId);
    this.roleId = nz(roleId);
  }

  public String getRoleId() {
    return roleId;
  }

  // --- roster -----------------------------------------------------------------

  /** Every server the bot is in. */
  public List<NamedId> guilds() {
    JDA client = this.jda;
    if (client == null) {
      return Collections.emptyList();
    }
    List<NamedId> out = new ArrayList<>();
    for (Guild g : client.getGuilds()) {
      out.add(new NamedId(g.getId(), g.getName()));
    }
    return out;
  }

  /** Voice channels of the configured server. */
  public List<NamedId> voiceChannels() {
    Guild guild = guild();
    if (guild == null) {
      return Collections.emptyList();
    }
    List<NamedId> out = new ArrayList<>();
    for (VoiceChannel vc : guild.getVoiceChannels()) {
      out.add(new NamedId(vc.getId(), vc.getName()));
    }
    return out;
  }

  public List<NamedId> textChannels() {
    Guild guild = guild();
    if (guild == null) {
      return Collections.emptyList();
    }
    List<NamedId> out = new ArrayList<>();
    for (TextChannel tc : guild.getTextChannels()) {
      out.add(new NamedId(tc.getId(), "#" + tc.getName()));
    }
    return out;
  }

  // --- the invite URL ---------------------------------------------------------

  /** The permissions the invite asks for. */
  private static final EnumSet<Permission> INVITE_PERMISSIONS = EnumSet.of(
      Permission.MANAGE_ROLES,
      Permission.VIEW_CHANNEL,
      Permission.VOICE_CONNECT,
      Permission.VOICE_SPEAK,
      Permission.MESSAGE_SEND,
      Permission.USE_APPLICATION_COMMANDS);

  /**
   * The invite URL for this bot, or null before it has connected.
   *
   * <p>The scope includes {@code applications.commands}: without it the bot
   * joins fine but {@code /iam} never appears.
   */
  public String inviteUrl() {
    JDA client = this.jda;
    if (client == null) {
      return null;
    }
    // Uses the application id, not the bot user's id, because the invite's client_id has to name
    // the application.
    return inviteUrlFor(client.getSelfUser().getApplicationId());
  }

  static String inviteUrlFor(String clientId) {
    return "https://discord.com/oauth2/authorize"
        + "?client_id=" + clientId
        + "&permissions=" + Permission.getRaw(INVITE_PERMISSIONS)
        + "&scope=bot%20applications.commands";
  }

  /** A copy of the invite permissions, for the UI to list. */
  static EnumSet<Permission> invitePermissions() {
    // Returns a copy, so callers cannot change the set that the invite URL is built from.
    return EnumSet.copyOf(INVITE_PERMISSIONS);
  }

  /** The permissions the bot grants itself on the voice channel, for the UI to show. */
  static EnumSet<Permission> botChannelPermissions() {
    return EnumSet.copyOf(BOT_CHANNEL_PERMISSIONS);
  }

  // --- one-time channel configuration -----------------------------------------

  /**
   * The deny-by-default lockdown, done once, carefully.
   *
   * <p>Ordering is load-bearing (see the class doc): the bot grants itself
   * its channel override first, then the role, <em>then</em> denies
   * {@code @everyone}. A failure stops the run with a report rather than
   * leaving the room locked and the bot unusable.
   *
   * <p>Returns a human-readable trace for the setup dialog's log area.
   */
  public List<String> setupChannel() {
    List<String> log = new ArrayList<>();

    Guild guild = guild();
    if (guild == null) {
      log.add("FAIL  No server selected, or bot not in it.");
      return log;
    }
    VoiceChannel channel = voiceChannel();
    if (channel == null) {
      log.add("FAIL  Karaoke voice channel not found.");
      return log;
    }
    Member self = guild.getSelfMember();

    // Everything the bot needs, checked against the channel it will actually
    // touch — not against the server. A channel or category override can deny
    // what the server grants.
    List<String> problems = preflight(guild, channel, self);
    if (!problems.isEmpty()) {
      log.add("FAIL  Can't set up this channel yet — nothing was changed:");
      for (String p : problems) {
        log.add("      • " + p);
      }
      log.add("");
      log.add("Fix in Discord: Server Settings → Roles, make sure the bot's role is");
      log.add("above \"" + ON_STAGE_ROLE + "\"; or re-invite the bot with the generated URL.");
      for (String d : describeChannelPermissions(guild, channel, self)) {
        log.add(d);
      }
      return log;
    }
    log.add("OK    Pre-flight passed (Manage Roles, channel access).");

    // Step 0 — the bot's own channel override, before anything else, so a
    // failure here leaves the room untouched.
    if (!ensureBotOverride(guild, channel, self, log)) {
      return log;
    }

    // Resolve or create the role the rotation grants.
    Role role = null;
    // Looks up the role by its stored id first, then by name, ignoring case, and only then creates
    // one, so re-running setup never makes a second "On Stage" role.
    if (DiscordConfig.notBlank(roleId)) {
      role = guild.getRoleById(roleId);
    }
    if (role == null) {
      List<Role> byName = guild.getRolesByName(ON_STAGE_ROLE, true);
      if (!byName.isEmpty()) {
        role = byName.get(0);
      }
    }
    if (role == null) {
      try {
        role = guild.createRole()
            .setName(ON_STAGE_ROLE)
            .setHoisted(true)          // visually separate the performers
            .setMentionable(false)     // not a general announce ping
            .setColor(new Color(0x1DB954))
            .submit()
            .get(REST_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        log.add("OK    Created the \"" + ON_STAGE_ROLE + "\" role.");
      } catch (Exception e) {
        log.add("FAIL  Could not create the role: " + rootMessage(e));
        return log;
      }
    } else {
      log.add("OK    Found the \"" + ON_STAGE_ROLE + "\" role.");
    }
    // The resolved id is kept even when the hierarchy check below fails, so a later run and
    // setOnStage use this same role.
    this.roleId = role.getId();

    // Hierarchy: the bot can only grant roles below its own top role.
    if (!self.canInteract(role)) {
      log.add("FAIL  The bot's role sits BELOW \"" + ON_STAGE_ROLE
          + "\". In Server Settings > Roles, drag the bot's role above it, then re-run this.");
      return log;
    }
    log.add("OK    Bot's role outranks \"" + ON_STAGE_ROLE + "\".");

    // Grant the stage role Speak on this channel.
    try {
      // Granted before @everyone is denied; if this fails, nobody has been muted.
      channel.upsertPermissionOverride(role)
          .grant(Permission.VOICE_SPEAK)
          .submit()
          .get(REST_TIMEOUT_MS, TimeUnit.MILLISECONDS);
      log.add("OK    \"" + ON_STAGE_ROLE + "\" allowed Speak on #" + channel.getName() + ".");
    } catch (Exception e) {
      log.add("FAIL  Could not set the On Stage override: " + rootMessage(e));
      log.add("      Nothing was locked down — the room is still open.");
      return log;
    }

    // Lock everyone else out. Only now that the role is in place.
    try {
      // Only deny is touched, so any other permissions already on the @everyone override stay as
      // they are.
      channel.upsertPermissionOverride(guild.getPublicRole())
          .deny(Permission.VOICE_SPEAK)
          .submit()
          .get(REST_TIMEOUT_MS, TimeUnit.MILLISECONDS);
      log.add("OK    @everyone denied Speak on #" + channel.getName() + ".");
    } catch (Exception e) {
      log.add("FAIL  Could not set the @everyone override: " + rootMessage(e));
      log.add("      The room is still OPEN — nobody is muted. Re-run to try again.");
      return log;
    }

    // Slash commands are registered on the guild; updateCommands replaces the
    // whole set with /iam + /whoami.
    try {
      // updateCommands replaces every guild command this bot has registered, so any other guild
      // command of this bot disappears. A failure is only a warning.
      guild.updateCommands()
          .addCommands(slashCommands())
          .submit()
          .get(REST_TIMEOUT_MS, TimeUnit.MILLISECONDS);
      log.add("OK    Registered /iam and /whoami.");
    } catch (Exception e) {
      log.add("WARN  Slash commands not registered (" + rootMessage(e) + "). The KJ can still map singers by hand.");
    }

    log.add("");
    log.add("Room is ready. Singers: run /iam <your name> in any channel.");
    return log;
  }

  // --- channel pre-flight -----------------------------------------------------

  private static final EnumSet<Permission> BOT_CHANNEL_PERMISSIONS =
      EnumSet.of(Permission.VIEW_CHANNEL, Permission.VOICE_CONNECT, Permission.VOICE_SPEAK, Permission.MANAGE_PERMISSIONS);

  /**
   * Everything wrong about the bot on the channel it will touch. Empty list =
   * good to go.
   */
  private List<String> preflight(Guild guild, VoiceChannel channel, Member self) {
    List<String> problems = new ArrayList<>();

    // The bot must be able to write its own override on this channel:
    // Administrator, Manage Permissions on the channel, or an explicit allow.
    boolean canWriteOwnOverride = self.hasPermission(Permission.ADMINISTRATOR)
        || self.hasPermission(channel, Permission.MANAGE_PERMISSIONS)
        || hasExplicitChannelManage(channel, self);
    if (!canWriteOwnOverride) {
      // Tells apart a bot invited without Manage Roles from a server permission that an override
      // removes on this channel, so each case gets its own remedy.
      if (self.hasPermission(Permission.MANAGE_ROLES)) {
        // Manage Roles is there, so the invite was fine and the problem is an
        // override on the channel or its category.
        problems.add("The bot has Manage Roles on the server but NOT on #" + channel.getName()
            + " — something (this channel, or its category) denies it there. In Discord:"
            + " #" + channel.getName() + " → Edit Channel → Permissions → add the bot's role"
            + " → allow Manage Permissions.");
      } else {
        problems.add("The bot doesn't have Manage Roles. Re-invite it with the"
            + " \"Copy invite URL\" button.");
      }
    }

    // Visible / connectable, resolved on THIS channel.
    if (!self.hasPermission(channel, Permission.VIEW_CHANNEL)) {
      problems.add("The bot can't see #" + channel.getName() + ".");
    }
    if (!self.hasPermission(channel, Permission.VOICE_CONNECT)) {
      problems.add("The bot can't connect to #" + channel.getName() + ".");
    }

    // Hierarchy — the bot must outrank the stage role, or it cannot grant it.
    Role role = null;
    if (DiscordConfig.notBlank(roleId)) {
      role = guild.getRoleById(roleId);
    }
    if (role == null) {
      List<Role> byName = guild.getRolesByName(ON_STAGE_ROLE, true);
      if (!byName.isEmpty()) {
        role = byName.get(0);
      }
    }
    // A role that does not exist yet is not a problem here, because setupChannel creates it below
    // the bot's role.
    if (role != null && !self.canInteract(role)) {
      problems.add("The bot's role sits BELOW \"" + ON_STAGE_ROLE
          + "\" — drag the bot's role above it in Server Settings → Roles.");
    }

    // The announcements channel, checked only once one has been chosen:
    // leaving it blank is supported.
    if (DiscordConfig.notBlank(announceChannelId)) {
      TextChannel tc = guild.getTextChannelById(announceChannelId);
      if (tc == null) {
        problems.add("The announcements channel no longer exists — pick another.");
      } else if (!self.hasPermission(tc, Permission.VIEW_CHANNEL, Permission.MESSAGE_SEND)) {
        problems.add("The bot can't post in #" + tc.getName() + ".");
      }
    }

    return problems;
  }

  /**
   * Step 0: make sure the bot has its OWN override on the channel.
   *
   * <p>Unless the bot already holds an explicit Manage Permissions allow or is
   * Administrator, the permissions it effectively holds on the channel are
   * first written as an explicit override (Manage Permissions among them, or
   * setup stops). Then the full {@link #BOT_CHANNEL_PERMISSIONS} set is
   * granted, with retries.
   *
   * @return false if the bot cannot write its override (it is added to the
   *     report and {@code setupChannel} stops), true otherwise.
   */
  private boolean ensureBotOverride(Guild guild, VoiceChannel channel, Member self, List<String> log) {
    try {
      // Skipped when an explicit Manage Permissions allow is already there or the bot is
      // Administrator; in both cases the bot can write overrides without seeding its own first.
      if (!hasExplicitChannelManage(channel, self) && !self.hasPermission(Permission.ADMINISTRATOR)) {
        // The bot may add to its own override only permissions it already holds on the channel, so
        // it seeds exactly those before it asks for the full set.
        EnumSet<Permission> held = EnumSet.noneOf(Permission.class);
        for (Permission p : BOT_CHANNEL_PERMISSIONS) {
          if (self.hasPermission(channel, p)) {
            held.add(p);
          }
        }
        if (!held.contains(Permission.MANAGE_PERMISSIONS)) {
          log.add("FAIL  The bot can't manage permissions on #" + channel.getName()
              + ". Re-invite it with the generated URL.");
          return false;
        }
        channel.upsertPermissionOverride(self)
            .grant(held)
            .submit()
            .get(REST_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        // The override is re-read from the cache, which can lag the REST reply; polling gives the
        // new allow time to appear before the full grant depends on it. Running out of time is not
        // an error.
        awaitExplicitManage(channel, self);
      }
      // A failure here is reported inside grantBotOverrideWithRetry as a warning only, so setup
      // continues and this method returns true.
      grantBotOverrideWithRetry(channel, self, log);
      return true;
    } catch (Exception outer) {
      log.add("FAIL  Could not give the bot its own channel override: " + rootMessage(outer));
      log.add("      Nothing else was changed. In Discord: #" + channel.getName()
          + " → Edit Channel → Permissions → add the bot's role →");
      log.add("      allow Speak and Manage Permissions, then re-run this.");
      // The permissions report, so the next screenshot is one image not three.
      for (String d : describeChannelPermissions(guild, channel, self)) {
        log.add(d);
      }
      this.log.warning("Discord: setup step 0 failed: " + rootMessage(outer));
      return false;
    }
  }

  /**
   * Everything relevant about the channel's permissions as the bot experiences
   * them, for the setup log when a step is refused: effective permissions, the
   * explicit Manage Permissions allow, and the overrides of the bot, its roles
   * and {@code @everyone}.
   */
  private List<String> describeChannelPermissions(Guild guild, VoiceChannel channel, Member self) {
    List<String> lines = new ArrayList<>();
    try {
      lines.add("");
      lines.add("Diagnostics for #" + channel.getName() + " (" + channel.getId() + "):");
      lines.add("  bot = " + self.getEffectiveName() + " (" + self.getId() + ")");
      lines.add("  server-wide : Administrator=" + self.hasPermission(Permission.ADMINISTRATOR)
          + ", ManageRoles=" + self.hasPermission(Permission.MANAGE_ROLES));
      StringBuilder eff = new StringBuilder("  on channel  : ");
      for (Permission p : BOT_CHANNEL_PERMISSIONS) {
        eff.append(p.getName()).append('=').append(self.hasPermission(channel, p)).append("  ");
      }
      lines.add(eff.toString().trim());
      lines.add("  explicit ManagePermissions override for the bot: "
          + hasExplicitChannelManage(channel, self));

      PermissionOverride botOverride = channel.getPermissionOverride(self);
      lines.add("  bot's own override: " + (botOverride == null ? "none"
          : "allow=" + botOverride.getAllowed() + " deny=" + botOverride.getDenied()));

      PermissionOverride everyone = channel.getPermissionOverride(guild.getPublicRole());
      lines.add("  @everyone override: " + (everyone == null ? "none"
          : "allow=" + everyone.getAllowed() + " deny=" + everyone.getDenied()));

      // The bot's role overrides, too.
      for (Role r : self.getRoles()) {
        PermissionOverride roleOverride = channel.getPermissionOverride(r);
        if (roleOverride != null) {
          lines.add("  role \"" + r.getName() + "\" override: allow=" + roleOverride.getAllowed()
              + " deny=" + roleOverride.getDenied());
        }
      }

      if (channel.getParentCategory() != null) {
        lines.add("  category: " + channel.getParentCategory().getName()
            + " — a category override can deny Manage Permissions here too");
      }
    } catch (Throwable t) {
      lines.add("  (diagnostics unavailable: " + t + ")");
    }
    return lines;
  }

  /** Polls until the bot's explicit Manage Permissions allow shows up, for up to the REST timeout. */
  private static void awaitExplicitManage(VoiceChannel channel, Member self) {
    // Waits at most REST_TIMEOUT_MS (5 s), checking every 150 ms; on interrupt it returns at once
    // with the flag set again.
    long deadline = System.currentTimeMillis() + REST_TIMEOUT_MS;
    while (System.currentTimeMillis() < deadline) {
      if (hasExplicitChannelManage(channel, self)) {
        return;
      }
      try {
        Thread.sleep(150);
      } catch (InterruptedException ie) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  /**
   * Grants the bot {@link #BOT_CHANNEL_PERMISSIONS} on the channel, up to three
   * attempts. A failure is only a warning: room automation still works, but
   * the bot's filler audio won't.
   */
  private void grantBotOverrideWithRetry(VoiceChannel channel, Member self, List<String> log) {
    Exception lastError = null;
    // At most three attempts, 400 ms apart. An interrupt during the pause ends the loop early and
    // leads to the warning below.
    for (int attempt = 1; attempt <= 3; attempt++) {
      try {
        channel.upsertPermissionOverride(self)
            .grant(BOT_CHANNEL_PERMISSIONS)
            .submit()
            .get(REST_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        log.add("OK    Bot given its own Speak/Manage Permissions override on #"
            + channel.getName() + ".");
        return;
      } catch (Exception e) {
        lastError = e;
        try {
          Thread.sleep(400);
        } catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
          break;
        }
      }
    }
    // Reached only when every attempt failed or the loop was interrupted; lastError then holds the
    // last failure, or null, which rootMessage reports as "unknown error".
    log.add("WARN  Could not give the bot full Speak on #" + channel.getName()
        + ": " + rootMessage(lastError));
    log.add("      Room automation will still work. \"Bot plays filler\" will NOT —");
    log.add("      it would join the channel and transmit silence. To fix: #"
        + channel.getName() + " → Edit Channel → Permissions → add the bot → allow Speak.");
    this.log.warning("Discord: bot channel override incomplete: " + rootMessage(lastError));
  }

  /**
   * Whether an explicit {@code MANAGE_PERMISSIONS} <em>allow</em> exists on the
   * channel for the bot: on its member override, on one of its roles'
   * overrides, or on {@code @everyone}'s.
   */
  private static boolean hasExplicitChannelManage(VoiceChannel channel, Member self) {
    try {
      PermissionOverride botOverride = channel.getPermissionOverride(self);
      // Only allows are checked; a deny on a role or on @everyone is not weighed against them
      // here.
      if (botOverride != null && botOverride.getAllowed().contains(Permission.MANAGE_PERMISSIONS)) {
        return true;
      }
      for (Role role : self.getRoles()) {
        PermissionOverride roleOverride = channel.getPermissionOverride(role);
        if (roleOverride != null && roleOverride.getAllowed().contains(Permission.MANAGE_PERMISSIONS)) {
          return true;
        }
      }

      PermissionOverride everyoneOverride = channel.getPermissionOverride(channel.getGuild().getPublicRole());
      return everyoneOverride != null && everyoneOverride.getAllowed().contains(Permission.MANAGE_PERMISSIONS);
    } catch (Throwable t) {
      // Any failure reading overrides counts as having no explicit allow, which sends the caller
      // down the safer path of seeding the override.
      return false;
    }
  }

  // --- the rotation -----------------------------------------------------------

  /**
   * Reconciles who holds the role to exactly {@code singerUserIds}: members
   * holding it who are not in the set lose it, and the rest of the set gains
   * it. Already-granted singers cost nothing.
   */
  public void setOnStage(Collection<String> singerUserIds) {
    Guild guild = guild();
    Role role = role();
    if (guild == null || role == null) {
      return;
    }
    // Copied so that removing ids does not change the caller's collection; duplicate ids collapse
    // into one. An empty collection revokes the role from everyone who holds it.
    Set<String> wanted = new HashSet<>(singerUserIds);

    // Reads the member cache. newBuilder keeps holders cached after they leave voice, but one the
    // bot has never seen in voice or in a member update is not listed, and keeps the role.
    for (Member m : guild.getMembersWithRoles(role)) {
      String id = m.getId();
      // Whoever already holds the role is taken out of wanted, so afterwards wanted holds only the
      // ids that still need the grant.
      if (wanted.remove(id)) {
        continue; // already on stage, say nothing about it
      }
      guild.removeRoleFromMember(m, role).queue(
          v -> log.info("Discord: off stage " + id),
          e -> log.warning("Discord: revoke failed for " + id + ": " + rootMessage(e)));
    }
    for (String id : wanted) {
      // fromId needs only the id, so members who are not cached can still be granted the role. A
      // malformed id throws here.
      guild.addRoleToMember(UserSnowflake.fromId(id), role).queue(
          v -> log.info("Discord: on stage " + id),
          e -> log.warning("Discord: grant failed for " + id + ": " + rootMessage(e)));
    }
  }

  public void clearOnStage() {
    setOnStage(Collections.emptyList());
  }

  /**
   * Open or lock the room for {@code @everyone}: whether anyone can speak,
   * regardless of who holds On Stage.
   */
  public void setRoomOpen(boolean open) {
    Guild guild = guild();
    VoiceChannel channel = voiceChannel();
    if (guild == null || channel == null) {
      return;
    }
    Role everyone = guild.getPublicRole();
    try {
      if (open) {
        // Clear removes the Speak deny without adding an allow, so the channel goes back to
        // whatever category or server permissions apply.
        channel.upsertPermissionOverride(everyone)
            .clear(Permission.VOICE_SPEAK)
            .queue(v -> log.info("Discord: room OPEN"),
                e -> log.warning("Discord: open room failed: " + rootMessage(e)));
      } else {
        channel.upsertPermissionOverride(everyone)
            .deny(Permission.VOICE_SPEAK)
            .queue(v -> log.info("Discord: room LOCKED"),
                e -> log.warning("Discord: lock room failed: " + rootMessage(e)));
      }
    } catch (Throwable t) {
      log.warning("Discord: setRoomOpen(" + open + "): " + t);
    }
  }

  // --- lookups ----------------------------------------------------------------

  /** Is this Discord user in the karaoke voice channel right now? */
  public boolean isInKaraokeChannel(String userId) {
    VoiceChannel channel = voiceChannel();
    if (channel == null || userId == null) {
      return false;
    }
    // Built from the voice-state cache. Without GUILD_VOICE_STATES and CacheFlag.VOICE_STATE in
    // newBuilder, this list is always empty.
    for (Member m : channel.getMembers()) {
      if (userId.equals(m.getId())) {
        return true;
      }
    }
    return false;
  }

  /**
   * What {@link #isInKaraokeChannel} sees: the karaoke channel and everyone
   * in it, or why it can't be found. An empty channel that isn't empty points
   * at the {@code VOICE_STATE} cache flag.
   */
  public String describeChannelOccupancy() {
    if (guild() == null) {
      return "no guild (id=" + guildId + ")";
    }
    VoiceChannel channel = voiceChannel();
    if (channel == null) {
      return "voice channel not found (id=" + voiceChannelId + ")";
    }
    List<Member> members = channel.getMembers();
    StringBuilder sb = new StringBuilder();
    sb.append('#').append(channel.getName()).append(" (").append(channel.getId())
        .append(") holds ").append(members.size()).append(": ");
    for (int i = 0; i < members.size(); i++) {
      if (i > 0) {
        sb.append(", ");
      }
      Member m = members.get(i);
      sb.append(m.getEffectiveName()).append('/').append(m.getId());
    }
    if (members.isEmpty()) {
      sb.append("(empty — if someone IS in there, the VOICE_STATE cache flag is off)");
    }
    return sb.toString();
  }

  /** Everyone but bots currently in the karaoke voice channel. */
  public List<NamedId> membersInKaraokeChannel() {
    VoiceChannel channel = voiceChannel();
    if (channel == null) {
      return Collections.emptyList();
    }
    List<NamedId> out = new ArrayList<>();
    for (Member m : channel.getMembers()) {
      // Bots are left out, so the bot playing filler never shows up as a possible singer.
      if (m.getUser().isBot()) {
        continue;
      }
      out.add(new NamedId(m.getId(), m.getEffectiveName()));
    }
    return out;
  }

  /** The member's effective name. Falls back to the id. */
  public String displayName(String userId) {
    Guild guild = guild();
    if (guild == null || userId == null) {
      // Returns the id unchanged when there is no guild or the member is not cached; a null id
      // gives null back.
      return userId;
    }
    Member m = guild.getMemberById(userId);
    return m == null ? userId : m.getEffectiveName();
  }

  // --- announcements (best-effort; never throws into the caller) --------------

  /** Posts to the announcement channel, if one is configured. */
  public void announce(String text) {
    if (text == null || text.isEmpty()) {
      return;
    }
    Guild guild = guild();
    if (guild == null || !DiscordConfig.notBlank(announceChannelId)) {
      return;
    }
    TextChannel channel = guild.getTextChannelById(announceChannelId);
    if (channel == null) {
      return;
    }
    try {
      channel.sendMessage(text).queue(
          m -> { },
          e -> log.warning("Discord: announce failed: " + rootMessage(e)));
    } catch (Throwable t) {
      log.warning("Discord: announce: " + t);
    }
  }

  /** {@code <@id>} — a user mention. */
  public static String mention(String userId) {
    return "<@" + userId + ">";
  }

  // --- filler delivery --------------------------------------------------------

  /**
   * Connects to the karaoke voice channel so filler music can be played there.
   * {@code sendingHandler} supplies the audio. Returns true if the connection
   * request was issued.
   */
  public boolean joinVoice(AudioSendHandler sendingHandler) {
    JDA client = this.jda;
    Guild guild = guild();
    VoiceChannel channel = voiceChannel();
    if (client == null || guild == null || channel == null) {
      return false;
    }
    try {
      AudioManager audio = guild.getAudioManager();
      // The handler is set before the connection is opened, so audio can be supplied as soon as
      // the channel is joined.
      audio.setSendingHandler(sendingHandler);
      audio.setAutoReconnect(true);
      // Opening is asynchronous; true means only that the request was issued, not that the bot is
      // connected.
      audio.openAudioConnection(channel);
      return true;
    } catch (Throwable t) {
      log.warning("Discord: joinVoice failed: " + t);
      return false;
    }
  }

  public void leaveVoice() {
    Guild guild = guild();
    if (guild == null) {
      return;
    }
    try {
      AudioManager audio = guild.getAudioManager();
      // The handler is cleared even when no connection is open, so a later join never picks up the
      // old handler.
      audio.setSendingHandler(null);
      if (audio.isConnected()) {
        audio.closeAudioConnection();
      }
    } catch (Throwable t) {
      log.warning("Discord: leaveVoice: " + t);
    }
  }

  public boolean isVoiceConnected() {
    Guild guild = guild();
    if (guild == null) {
      return false;
    }
    try {
      return guild.getAudioManager().isConnected();
    } catch (Throwable t) {
      return false;
    }
  }

  // --- internals --------------------------------------------------------------

  private Guild guild() {
    JDA client = this.jda;
    // A blank guild id short-circuits; every other lookup goes through here, so all of them answer
    // null or empty when the bot is not connected.
    if (client == null || !DiscordConfig.notBlank(guildId)) {
      return null;
    }
    try {
      return client.getGuildById(guildId);
    } catch (Throwable t) {
      return null;
    }
  }

  private VoiceChannel voiceChannel() {
    Guild guild = guild();
    if (guild == null || !DiscordConfig.notBlank(voiceChannelId)) {
      return null;
    }
    try {
      return guild.getVoiceChannelById(voiceChannelId);
    } catch (Throwable t) {
      return null;
    }
  }

  private Role role() {
    Guild guild = guild();
    if (guild == null || !DiscordConfig.notBlank(roleId)) {
      return null;
    }
    try {
      return guild.getRoleById(roleId);
    } catch (Throwable t) {
      return null;
    }
  }

  private static AudioManager audioManager(JDA client) {
    try {
      List<Guild> guilds = client.getGuilds();
      // Only the first guild the client lists is looked at; with no guilds there is no audio
      // manager to close.
      return guilds.isEmpty() ? null : guilds.get(0).getAudioManager();
    } catch (Throwable t) {
      return null;
    }
  }

  private void fire(String message, boolean warning) {
    if (warning) {
      log.warning("Discord: " + message);
    } else {
      log.info("Discord: " + message);
    }
    if (status != null) {
      try {
        // Exceptions from the listener are swallowed, so a faulty status listener cannot break
        // connect or disconnect.
        status.onStatus(message, warning);
      } catch (Throwable ignored) {
      }
    }
  }

  private static String nz(String s) {
    // Null becomes "" and whitespace is trimmed, so the notBlank checks treat a missing id and a
    // blank id the same way.
    return s == null ? "" : s.trim();
  }

  /**
   * A one-line description of a failure. {@link ContextException} and
   * {@link ExecutionException} are wrappers, so they are skipped; the deepest
   * remaining cause with a message is reported, else the deepest one's class.
   */
  static String rootMessage(Throwable t) {
    if (t == null) {
      return "unknown error";
    }
    Throwable root = null;
    // The c.getCause() != c test ends the walk on a self-caused exception; without it the loop
    // would never terminate.
    for (Throwable c = t; c != null && c.getCause() != c; c = c.getCause()) {
      if (c instanceof ContextException) {
        continue;
      }
      if (c instanceof ExecutionException) {
        continue;
      }
      String m = c.getMessage();
      // The last match wins, so the deepest cause with text is kept. For example,
      // ExecutionException → ErrorResponseException("Missing Permissions") is reported as
      // "ErrorResponseException: Missing Permissions".
      if (m != null && !m.trim().isEmpty()) {
        root = c;
      }
    }
    if (root == null) {
      // Nothing with text — fall back to the deepest thing we can name at all.
      for (Throwable c = t; c != null && c.getCause() != c; c = c.getCause()) {
        if (!(c instanceof ContextException)
            && !(c instanceof ExecutionException)) {
          root = c;
        }
      }
      // Reached only when no cause has a message; it names the deepest class that is not a
      // wrapper, or the outer class when the chain holds only wrappers.
      return root == null ? t.getClass().getSimpleName() : root.getClass().getSimpleName();
    }
    return root.getClass().getSimpleName() + ": " + root.getMessage();
  }

  private class Listener extends ListenerAdapter {
    @Override
    public void onReady(ReadyEvent event) {
      fire("Ready (" + event.getGuildAvailableCount() + " server(s) available)", false);
    }

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
      if (commands == null) {
        return;
      }
      try {
        String userId = event.getUser().getId();
        // getMember() is null in DMs; getUser() is the fallback for those.
        String display = event.getMember() != null
            ? event.getMember().getEffectiveName()
            : event.getUser().getName();

        if ("whoami".equals(event.getName())) {
          replyPrivately(event, commands.onWhoAmI(userId));
          return;
        }
        // Any command other than the two registered here is ignored and gets no reply.
        if (!"iam".equals(event.getName())) {
          return;
        }
        OptionMapping opt = event.getOption("name");
        String name = opt == null ? null : opt.getAsString();
        // With PINs off, a reply is sent at once and the PIN argument is always null.
        if (!commands.isPinRequired()) {
          replyPrivately(event, commands.onIam(userId, display, name, null));
          return;
        }
        // A modal, never chat: a PIN typed in a channel is readable by everyone.
        event.replyModal(buildIamModal(name)).queue(
            v -> { },
            e -> log.warning("Discord: modal open failed: " + rootMessage(e)));
      } catch (Throwable t) {
        log.warning("Discord: slash command error: " + t);
      }
    }

    @Override
    public void onModalInteraction(ModalInteractionEvent event) {
      // Modals with other ids are ignored, so IAM_MODAL_ID has to match the id used in
      // buildIamModal.
      if (commands == null || !IAM_MODAL_ID.equals(event.getModalId())) {
        return;
      }
      try {
        String userId = event.getUser().getId();
        String display = event.getMember() != null
            ? event.getMember().getEffectiveName()
            : event.getUser().getName();
        ModalMapping n = event.getValue(IAM_FIELD_NAME);
        ModalMapping p = event.getValue(IAM_FIELD_PIN);
        // A field that is missing reaches onIam as null, while a field left blank arrives as an
        // empty string.
        String result = commands.onIam(
            userId, display,
            n == null ? null : n.getAsString(),
            p == null ? null : p.getAsString());
        replyPrivately(event, result);
      } catch (Throwable t) {
        log.warning("Discord: modal submit error: " + t);
      }
    }

    private void replyPrivately(IReplyCallback event, String text) {
      // Ephemeral replies can be seen only by the invoking user, so the handler's text, which may
      // repeat a PIN result, is never shown in the channel.
      event.reply(text)
          .setEphemeral(true)
          .queue(h -> { },
              e -> log.warning("Discord: reply failed: " + rootMessage(e)));
    }
  }

  // --- the command surface itself ---------------------------------------------

  /** Stable ids, so {@link #buildIamModal} and the listener agree by name. */
  static final String IAM_MODAL_ID = "qup-iam";
  static final String IAM_FIELD_NAME = "singer";
  static final String IAM_FIELD_PIN = "pin";

  /** The commands the bot registers on the guild. */
  static List<SlashCommandData> slashCommands() {
    List<SlashCommandData> out = new ArrayList<>();
    // The name is optional: when PINs are on, the modal asks for it.
    out.add(Commands.slash("iam", "Claim your singer name")
        .addOption(OptionType.STRING, "name", "Your name as the KJ has it (optional — you'll be asked)", false));
    out.add(Commands.slash("whoami", "Show which singer name you're mapped to"));
    return out;
  }

  /** {@code prefill} seeds the name field when a name was already supplied. */
  static Modal buildIamModal(String prefill) {
    // Not required: a blank name un-claims.
    TextInput.Builder name = TextInput.create(IAM_FIELD_NAME, TextInputStyle.SHORT)
        .setPlaceholder("e.g. Bob")
        .setRequired(false)
        .setMaxLength(60);
    if (DiscordConfig.notBlank(prefill)) {
      // The prefill is trimmed, and a name that is blank or only whitespace leaves the field
      // empty.
      name.setValue(prefill.trim());
    }
    TextInput pin = TextInput.create(IAM_FIELD_PIN, TextInputStyle.SHORT)
        .setPlaceholder("Your PIN")
        .setRequired(false)
        .setMaxLength(8)
        .build();
    return Modal.create(IAM_MODAL_ID, "Claim your singer name")
        .addComponents(
            Label.of("Singer name",
                "Exactly as the KJ has it. Leave blank to un-claim.",
                name.build()),
            Label.of("PIN",
                "Only you can see this. Ask the KJ if you don't have one.",
                pin))
        .build();
  }
}
