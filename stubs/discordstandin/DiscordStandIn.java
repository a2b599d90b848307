/*
 * Answers a Discord bot's REST calls and gateway from one guild held in memory. Each REST handler
 * checks the bot's role permissions, changes the maps, prints a line and pushes the matching
 * gateway event to every identified session. Typed commands create voice and interaction events as
 * users. Unlike Discord, it keeps no rate limits, never returns 429, and keeps its state only
 * while the process runs.
 */
package discordstandin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import fi.iki.elonen.NanoWSD;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.utils.data.DataArray;
import net.dv8tion.jda.api.utils.data.DataObject;

/**
 * Stand-in for Discord, which can't be reached here: one small server that answers the bot's REST
 * calls and its gateway on one port, with a voice server beside it ({@link VoiceServer}). It holds
 * one guild, applies every call the bot makes to that state, sends the gateway events that keep
 * JDA's cache in step, and prints what the bot does. Typed commands act as Discord users.
 *
 * <p>Point the plugin at it with {@code -Dqup.discord.url=http://localhost:PORT/}.
 */
public class DiscordStandIn extends NanoWSD {

    static final long VIEW_CHANNEL = 1L << 10, SEND_MESSAGES = 1L << 11, READ_HISTORY = 1L << 16,
            CONNECT = 1L << 20, SPEAK = 1L << 21, MANAGE_ROLES = 1L << 28, APP_COMMANDS = 1L << 31;
    /**
     * Every member's join time and every message timestamp is this one fixed instant, whereas
     * Discord stamps each with the real time.
     */
    static final String JOINED = "2026-01-01T00:00:00+00:00";

    static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Ids come from one counter that goes up by one, unlike Discord snowflakes, whose bits carry a
     * creation time, worker, process and sequence.
     */
    private final AtomicLong ids = new AtomicLong(1_400_000_000_000_000_000L);

    /** The one bot token this server accepts. */
    public final String token = randomToken();
    public final long guildId = ids.incrementAndGet();
    public final long appId = ids.incrementAndGet();
    private final long botId = ids.incrementAndGet();
    final long botRoleId = ids.incrementAndGet();
    public final long voiceChannelId = ids.incrementAndGet();
    public final long textChannelId = ids.incrementAndGet();

    private final Map<Long, DataObject> users = new LinkedHashMap<>();
    final Map<Long, DataObject> roles = new LinkedHashMap<>();
    private final Map<Long, Set<Long>> memberRoles = new LinkedHashMap<>();
    private final Map<Long, DataObject> channels = new LinkedHashMap<>();
    /** channel id -> (role or user id -> override) */
    private final Map<Long, Map<Long, DataObject>> overrides = new LinkedHashMap<>();
    /** user id -> voice channel id */
    private final Map<Long, Long> voice = new LinkedHashMap<>();
    private DataArray commands = DataArray.empty();
    /** user id -> the modal the bot opened for that user */
    private final Map<Long, DataObject> openModals = new LinkedHashMap<>();
    /** interaction id -> the user who started it, until the bot answers */
    private final Map<Long, Long> pendingInteractions = new LinkedHashMap<>();

    private final List<Gateway> sessions = new CopyOnWriteArrayList<>();
    private final VoiceServer voiceServer;
    /** Everything printed, in order. */
    public final List<String> printed = new CopyOnWriteArrayList<>();

    public DiscordStandIn(int port) throws IOException {
        super("localhost", port);
        addUser(botId, "Party Bot", true);
        for (String name : new String[] {"Alice", "Bob", "Carol"}) addUser(ids.incrementAndGet(), name, false);
        roles.put(guildId, role(guildId, "@everyone", 0,
                VIEW_CHANNEL | SEND_MESSAGES | READ_HISTORY | CONNECT | SPEAK | APP_COMMANDS));
        roles.put(botRoleId, role(botRoleId, "Party Bot", 1,
                MANAGE_ROLES | VIEW_CHANNEL | CONNECT | SPEAK | SEND_MESSAGES | APP_COMMANDS).put("managed", true));
        memberRoles.get(botId).add(botRoleId);
        channels.put(voiceChannelId, DataObject.empty().put("id", voiceChannelId).put("type", 2)
                .put("name", "Karaoke").put("position", 0).put("bitrate", 64000).put("user_limit", 0));
        channels.put(textChannelId, DataObject.empty().put("id", textChannelId).put("type", 0)
                .put("name", "announcements").put("position", 1));
        start(0, true);
        voiceServer = new VoiceServer(this);
    }

    public static void main(String[] args) throws IOException {
        DiscordStandIn discord = new DiscordStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        discord.say("Discord stand-in on http://localhost:" + discord.getListeningPort() + "/");
        discord.say("Bot token: " + discord.token);
        discord.say("Start the host with -Dqup.discord.url=http://localhost:" + discord.getListeningPort() + "/");
        discord.say("Users: Alice, Bob, Carol. Commands: join USER, leave USER, iam USER [NAME], whoami USER,"
                + " modal USER VALUE | VALUE, quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            discord.command(line);
        }
        discord.stop();
        System.exit(0);
    }

    // --- typed commands: act as a Discord user ---------------------------------------------

    public void command(String line) {
        String[] words = line.trim().split("\\s+", 3);
        if (words[0].isEmpty()) return;
        Long user = words.length > 1 ? userByName(words[1]) : null;
        if (user == null) {
            say("? name one of the users: " + line);
            return;
        }
        String rest = words.length > 2 ? words[2] : "";
        switch (words[0]) {
            case "join": setVoice(user, voiceChannelId, null); break;
            case "leave": setVoice(user, null, null); break;
            case "iam":
                DataArray options = DataArray.empty();
                if (!rest.isEmpty()) options.add(DataObject.empty().put("name", "name").put("type", 3).put("value", rest));
                slashCommand(user, "iam", options);
                break;
            case "whoami": slashCommand(user, "whoami", DataArray.empty()); break;
            case "modal": submitModal(user, rest.split("\\|", -1)); break;
            default: say("? unknown command: " + line);
        }
    }

    private synchronized void setVoice(long user, Long channel, String sessionId) {
        if (channel == null) voice.remove(user); else voice.put(user, channel);
        say(name(user) + (channel == null ? " left the voice channel" : " joined #" + channels.get(channel).getString("name")));
        dispatch("VOICE_STATE_UPDATE", voiceState(user, channel, sessionId == null ? "session-" + user : sessionId));
    }

    private synchronized void slashCommand(long user, String name, DataArray options) {
        DataObject registered = null;
        for (int i = 0; i < commands.length(); i++) {
            if (name.equals(commands.getObject(i).getString("name"))) registered = commands.getObject(i);
        }
        if (registered == null) {
            say("/" + name + " is not registered in this server");
            return;
        }
        dispatch("INTERACTION_CREATE", interaction(user, 2, DataObject.empty().put("id", registered.getString("id"))
                .put("name", name).put("type", 1).put("options", options)));
    }

    private synchronized void submitModal(long user, String[] values) {
        DataObject modal = openModals.remove(user);
        if (modal == null) {
            say("no modal is open for " + name(user));
            return;
        }
        DataArray labels = modal.getArray("components");
        DataArray submitted = DataArray.empty();
        for (int i = 0; i < labels.length(); i++) {
            DataObject input = labels.getObject(i).getObject("component");
            submitted.add(DataObject.empty().put("type", 18).put("id", 2 * i + 1).put("component", DataObject.empty()
                    .put("type", input.getInt("type")).put("id", 2 * i + 2).put("custom_id", input.getString("custom_id"))
                    .put("value", i < values.length ? values[i].trim() : "")));
        }
        dispatch("INTERACTION_CREATE", interaction(user, 5, DataObject.empty()
                .put("custom_id", modal.getString("custom_id")).put("components", submitted)));
    }

    private DataObject interaction(long user, int type, DataObject data) {
        long id = ids.incrementAndGet();
        pendingInteractions.put(id, user);
        return DataObject.empty().put("id", id).put("application_id", appId).put("type", type)
                .put("token", randomToken()).put("version", 1).put("guild_id", guildId)
                .put("guild", DataObject.empty().put("id", guildId).put("locale", "en-US").put("features", DataArray.empty()))
                .put("channel_id", textChannelId).put("channel", channel(textChannelId))
                .put("member", member(user).put("permissions", Long.toString(permissions(user))))
                .put("data", data).put("locale", "en-US").put("app_permissions", Long.toString(permissions(botId)))
                .put("entitlements", DataArray.empty()).put("context", 0)
                .put("authorizing_integration_owners", DataObject.empty().put("0", Long.toString(guildId)));
    }

    // --- REST ------------------------------------------------------------------------------

    @Override
    protected Response serveHttp(IHTTPSession session) {
        try {
            String path = session.getUri().replaceAll("/+$", "");
            String method = session.getMethod().name();
            boolean callback = path.startsWith("/interactions/");
            if (!callback && !("Bot " + token).equals(session.getHeaders().get("authorization"))) {
                return json(Response.Status.UNAUTHORIZED, error(0, "401: Unauthorized"));
            }
            String body = readBody(session);
            String[] p = path.split("/");
            synchronized (this) {
                if (method.equals("GET") && path.equals("/users/@me")) {
                    return json(Response.Status.OK, users.get(botId).toString());
                }
                if (method.equals("POST") && p.length == 4 && p[1].equals("guilds") && p[3].equals("roles")) {
                    return createRole(DataObject.fromJson(body));
                }
                if (method.equals("PUT") && p.length == 5 && p[1].equals("channels") && p[3].equals("permissions")) {
                    return putOverride(Long.parseLong(p[2]), Long.parseLong(p[4]), DataObject.fromJson(body));
                }
                if (method.equals("PUT") && p.length == 6 && p[1].equals("applications") && p[5].equals("commands")) {
                    return putCommands(DataArray.fromJson(body));
                }
                if (p.length == 7 && p[1].equals("guilds") && p[3].equals("members") && p[5].equals("roles")) {
                    return memberRole(Long.parseLong(p[4]), Long.parseLong(p[6]), method.equals("PUT"));
                }
                if (method.equals("POST") && p.length == 4 && p[1].equals("channels") && p[3].equals("messages")) {
                    return postMessage(Long.parseLong(p[2]), DataObject.fromJson(body));
                }
                // The interaction token in the path (p[3]) is not checked and there is no time
                // limit. Discord rejects a first callback with a wrong token or after three
                // seconds; here any id still pending is answered once and then removed.
                if (method.equals("POST") && p.length == 5 && callback && p[4].equals("callback")) {
                    return interactionCallback(pendingInteractions.remove(Long.parseLong(p[2])), DataObject.fromJson(body));
                }
            }
            say("(not served) " + method + " " + path);
            return json(Response.Status.NOT_FOUND, error(0, "404: Not Found"));
        } catch (Exception e) {
            say("(bad request) " + e);
            return json(Response.Status.BAD_REQUEST, error(50035, "Invalid Form Body"));
        }
    }

    private Response createRole(DataObject body) {
        if ((permissions(botId) & MANAGE_ROLES) == 0) return missingPermissions();
        // A new role sits just above @everyone; every other role moves up one.
        for (DataObject r : roles.values()) {
            if (r.getInt("position") > 0) {
                r.put("position", r.getInt("position") + 1);
                dispatch("GUILD_ROLE_UPDATE", DataObject.empty().put("guild_id", guildId).put("role", r));
            }
        }
        long id = ids.incrementAndGet();
        DataObject r = role(id, body.getString("name", "new role"), 1, body.getLong("permissions", 0L))
                .put("hoist", body.getBoolean("hoist")).put("mentionable", body.getBoolean("mentionable"))
                .put("colors", body.optObject("colors").orElseGet(() -> DataObject.empty().put("primary_color", 0)));
        roles.put(id, r);
        say("role created: " + r.getString("name"));
        dispatch("GUILD_ROLE_CREATE", DataObject.empty().put("guild_id", guildId).put("role", r));
        return json(Response.Status.OK, r.toString());
    }

    private Response putOverride(long channel, long target, DataObject body) {
        if (!channels.containsKey(channel)) return json(Response.Status.NOT_FOUND, error(10003, "Unknown Channel"));
        if ((permissions(botId) & MANAGE_ROLES) == 0) return missingPermissions();
        long allow = body.getLong("allow", 0L);
        long deny = body.getLong("deny", 0L);
        overrides.computeIfAbsent(channel, c -> new LinkedHashMap<>()).put(target, DataObject.empty()
                .put("id", target).put("type", body.getInt("type")).put("allow", Long.toString(allow))
                .put("deny", Long.toString(deny)));
        say("override on #" + channels.get(channel).getString("name") + " for " + name(target)
                + ": allow " + Permission.getPermissions(allow) + " deny " + Permission.getPermissions(deny));
        dispatch("CHANNEL_UPDATE", channel(channel));
        return noContent();
    }

    private Response putCommands(DataArray body) {
        DataArray out = DataArray.empty();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < body.length(); i++) {
            long id = ids.incrementAndGet();
            DataObject c = body.getObject(i).put("id", id).put("application_id", appId).put("guild_id", guildId)
                    .put("version", id);
            out.add(c);
            names.add("/" + c.getString("name"));
        }
        commands = out;
        say("commands registered: " + names);
        return json(Response.Status.OK, out.toString());
    }

    private Response memberRole(long user, long role, boolean grant) {
        if (!roles.containsKey(role) || !memberRoles.containsKey(user)) {
            return json(Response.Status.NOT_FOUND, error(10011, "Unknown Role"));
        }
        if ((permissions(botId) & MANAGE_ROLES) == 0 || roles.get(role).getInt("position") >= topPosition(botId)) {
            return missingPermissions();
        }
        boolean changed = grant ? memberRoles.get(user).add(role) : memberRoles.get(user).remove(role);
        if (changed) {
            say((grant ? "granted " : "revoked ") + roles.get(role).getString("name")
                    + (grant ? " to " : " from ") + name(user));
            dispatch("GUILD_MEMBER_UPDATE", member(user).put("guild_id", guildId));
        }
        return noContent();
    }

    private Response postMessage(long channel, DataObject body) {
        // Only an unknown channel fails here. The bot's right to view the channel or send messages
        // is not checked, unlike Discord, which refuses with Missing Permissions.
        if (!channels.containsKey(channel)) return json(Response.Status.NOT_FOUND, error(10003, "Unknown Channel"));
        String content = body.getString("content", "");
        say("#" + channels.get(channel).getString("name") + ": " + content);
        DataObject message = DataObject.empty().put("id", ids.incrementAndGet()).put("channel_id", channel)
                .put("guild_id", guildId).put("author", users.get(botId)).put("content", content)
                .put("timestamp", JOINED).put("edited_timestamp", null).put("tts", false)
                .put("mention_everyone", false).put("mentions", DataArray.empty()).put("mention_roles", DataArray.empty())
                .put("attachments", DataArray.empty()).put("embeds", DataArray.empty()).put("components", DataArray.empty())
                .put("pinned", false).put("type", 0).put("flags", 0);
        return json(Response.Status.OK, message.toString());
    }

    private Response interactionCallback(Long user, DataObject body) {
        if (user == null) return json(Response.Status.NOT_FOUND, error(10062, "Unknown interaction"));
        DataObject data = body.optObject("data").orElseGet(DataObject::empty);
        int type = body.getInt("type");
        if (type == 4) {
            say("reply to " + name(user) + ((data.getInt("flags", 0) & 64) != 0 ? " (only they see it)" : "")
                    + ": " + data.getString("content", ""));
        } else if (type == 9) {
            openModals.put(user, data);
            List<String> fields = new ArrayList<>();
            DataArray labels = data.getArray("components");
            for (int i = 0; i < labels.length(); i++) fields.add(labels.getObject(i).getString("label"));
            say("modal \"" + data.getString("title") + "\" opened for " + name(user) + ": " + fields);
        } else {
            say("interaction answered with type " + type);
        }
        return noContent();
    }

    // --- gateway ---------------------------------------------------------------------------

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        return new Gateway(handshake);
    }

    private void dispatch(String type, DataObject data) {
        for (Gateway g : sessions) g.dispatch(type, data);
    }

    private class Gateway extends WebSocket {
        private final AtomicInteger seq = new AtomicInteger();
        private final String sessionId = randomToken();

        Gateway(IHTTPSession handshake) {
            super(handshake);
        }

        @Override
        protected void onOpen() {
            send(DataObject.empty().put("op", 10).put("d", DataObject.empty().put("heartbeat_interval", 41250)));
        }

        @Override
        protected void onMessage(WebSocketFrame frame) {
            DataObject msg = DataObject.fromJson(frame.getTextPayload());
            switch (msg.getInt("op")) {
                case 1:
                    send(DataObject.empty().put("op", 11));
                    break;
                case 2:
                    identify(msg.getObject("d"));
                    break;
                case 4:
                    DataObject d = msg.getObject("d");
                    setVoice(botId, d.isNull("channel_id") ? null : d.getLong("channel_id"), sessionId);
                    if (!d.isNull("channel_id")) dispatch("VOICE_SERVER_UPDATE", voiceServer.open(guildId));
                    break;
                // Discord answers a resume (op 6) by replaying missed events and sending RESUMED.
                // This stub always replies Invalid Session with d false, so the client must
                // identify again.
                case 6:
                    send(DataObject.empty().put("op", 9).put("d", false));
                    break;
                default:
                    break;
            }
        }

        private void identify(DataObject d) {
            // A wrong token closes the socket with WebSocket code 1008 here, while Discord closes
            // with its own code 4004 for failed authentication.
            if (!token.equals(d.getString("token", ""))) {
                try {
                    close(WebSocketFrame.CloseCode.PolicyViolation, "Authentication failed.", false);
                } catch (IOException ignored) {
                }
                return;
            }
            synchronized (DiscordStandIn.this) {
                dispatch("READY", DataObject.empty().put("v", 10).put("user", users.get(botId))
                        .put("guilds", DataArray.empty().add(DataObject.empty().put("id", guildId).put("unavailable", true)))
                        .put("session_id", sessionId).put("private_channels", DataArray.empty())
                        .put("application", DataObject.empty().put("id", appId).put("flags", 0)));
                sessions.add(this);
                dispatch("GUILD_CREATE", guild());
            }
            say(users.get(botId).getString("username") + " connected to the gateway");
        }

        void dispatch(String type, DataObject data) {
            send(DataObject.empty().put("op", 0).put("s", seq.incrementAndGet()).put("t", type).put("d", data));
        }

        private void send(DataObject payload) {
            try {
                send(payload.toString());
            } catch (IOException e) {
                sessions.remove(this);
            }
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            sessions.remove(this);
            if (voice.containsKey(botId)) setVoice(botId, null, null);
        }

        @Override
        protected void onPong(WebSocketFrame pong) {}

        @Override
        protected void onException(IOException exception) {
            sessions.remove(this);
        }
    }

    // --- the world as JSON -----------------------------------------------------------------

    private void addUser(long id, String name, boolean bot) {
        users.put(id, DataObject.empty().put("id", id).put("username", name).put("global_name", name)
                .put("discriminator", "0").put("avatar", null).put("bot", bot).put("public_flags", 0));
        memberRoles.put(id, new LinkedHashSet<>());
    }

    static DataObject role(long id, String name, int position, long permissions) {
        return DataObject.empty().put("id", id).put("name", name).put("hoist", false)
                .put("colors", DataObject.empty().put("primary_color", 0))
                .put("position", position).put("permissions", Long.toString(permissions)).put("managed", false)
                .put("mentionable", false).put("flags", 0);
    }

    private DataObject guild() {
        DataArray members = DataArray.empty();
        DataArray states = DataArray.empty();
        for (long user : users.keySet()) {
            // Without the members intent Discord sends only the bot and whoever is in voice.
            if (user == botId || voice.containsKey(user)) members.add(member(user));
            if (voice.containsKey(user)) states.add(voiceState(user, voice.get(user), "session-" + user));
        }
        DataArray channelArray = DataArray.empty();
        for (long id : channels.keySet()) channelArray.add(channel(id));
        return DataObject.empty().put("id", guildId).put("name", "Karaoke Night").put("owner_id", userByName("Alice"))
                .put("unavailable", false).put("large", false).put("member_count", users.size())
                .put("roles", DataArray.fromCollection(roles.values())).put("channels", channelArray)
                .put("members", members).put("voice_states", states).put("threads", DataArray.empty())
                .put("emojis", DataArray.empty()).put("stickers", DataArray.empty())
                .put("guild_scheduled_events", DataArray.empty()).put("features", DataArray.empty())
                .put("presences", DataArray.empty()).put("joined_at", JOINED).put("afk_timeout", 300);
    }

    private DataObject channel(long id) {
        DataArray overwrites = DataArray.fromCollection(overrides.getOrDefault(id, Map.of()).values());
        return DataObject.fromJson(channels.get(id).toString()).put("guild_id", guildId)
                .put("permission_overwrites", overwrites);
    }

    private DataObject member(long user) {
        return DataObject.empty().put("user", users.get(user))
                .put("roles", DataArray.fromCollection(stringIds(memberRoles.get(user)))).put("joined_at", JOINED)
                .put("deaf", false).put("mute", false).put("flags", 0).put("nick", null);
    }

    private DataObject voiceState(long user, Long channel, String sessionId) {
        return DataObject.empty().put("guild_id", guildId).put("channel_id", channel).put("user_id", user)
                .put("member", member(user)).put("session_id", sessionId).put("deaf", false).put("mute", false)
                .put("self_deaf", false).put("self_mute", false).put("self_video", false).put("suppress", false);
    }

    // --- rules and helpers -----------------------------------------------------------------

    /** Guild-level permissions: @everyone's and those of the user's roles. */
    private synchronized long permissions(long user) {
        // The Administrator bit gets no special meaning here, unlike Discord, where it grants
        // every permission.
        long perms = roles.get(guildId).getLong("permissions");
        for (long r : memberRoles.get(user)) perms |= roles.get(r).getLong("permissions");
        return perms;
    }

    private int topPosition(long user) {
        int top = 0;
        for (long r : memberRoles.get(user)) top = Math.max(top, roles.get(r).getInt("position"));
        return top;
    }

    private Long userByName(String name) {
        for (DataObject u : users.values()) {
            if (u.getString("username").equalsIgnoreCase(name)) return u.getLong("id");
        }
        return null;
    }

    private String name(long id) {
        if (id == guildId) return "@everyone";
        if (users.containsKey(id)) return users.get(id).getString("username");
        return roles.containsKey(id) ? "role " + roles.get(id).getString("name") : Long.toString(id);
    }

    void say(String line) {
        printed.add(line);
        System.out.println("[discord] " + line);
    }

    private static List<String> stringIds(Set<Long> ids) {
        List<String> out = new ArrayList<>();
        for (long id : ids) out.add(Long.toString(id));
        return out;
    }

    private static String readBody(IHTTPSession session) throws IOException {
        String length = session.getHeaders().get("content-length");
        if (length == null) return "";
        byte[] body = session.getInputStream().readNBytes(Integer.parseInt(length));
        return new String(body, StandardCharsets.UTF_8);
    }

    private static Response json(Response.Status status, String body) {
        return newFixedLengthResponse(status, "application/json", body);
    }

    private static Response noContent() {
        return newFixedLengthResponse(Response.Status.NO_CONTENT, null, "");
    }

    private static Response missingPermissions() {
        return json(Response.Status.FORBIDDEN, error(50013, "Missing Permissions"));
    }

    private static String error(int code, String message) {
        return DataObject.empty().put("code", code).put("message", message).toString();
    }

    /**
     * Discord bot tokens have three dot-separated parts. This one is 18 random bytes in URL-safe
     * Base64 without padding, which gives 24 characters.
     */
    static String randomToken() {
        byte[] b = new byte[18];
        RANDOM.nextBytes(b);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
