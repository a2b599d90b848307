/*
 * Connects the host's playback and config-pane callbacks to a Discord bot and a room controller.
 * init loads the config and singer map from the plugin data dir, builds the bot, audio sender and
 * room, and starts connecting on a single daemon worker thread when the plugin is enabled and
 * configured. Blocking bot work such as connecting, disconnecting, channel setup and joining voice
 * goes through that worker, and completion callbacks return to the Swing event thread via
 * invokeLater. Playback events reach the room only while the plugin is enabled and the bot is
 * ready. The /iam command maps Discord users to singer names, with optional PIN checks limited per
 * user.
 */
package com.cyvatix.plugins.discord;

import com.cyvatix.plugin.PlaybackEvent;
import com.cyvatix.plugin.PlaybackListenerPlugin;
import com.cyvatix.plugin.PluginContext;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Discord Party — runs a karaoke room around a Discord voice channel.
 *
 * Maps Discord users to singer names, hands playback events to the room controller, and
 * optionally streams filler audio into the voice channel via the AudioTap.
 */
public class DiscordPartyPlugin implements PlaybackListenerPlugin, DiscordBot.CommandHandler {

    public static final String ID = "com.cyvatix.discord";

    private PluginContext ctx;
    private Logger log;
    private File configFile;

    /**
     * A default config exists before init, so isRunning and isPinRequired never read a null
     * config.
     */
    private DiscordConfig config = new DiscordConfig();
    private SingerMap singers;
    private DiscordBot bot;
    /**
     * Volatile because disconnectAsync replaces the room on the worker thread while other methods
     * read it.
     */
    private volatile RoomController room;
    private PaAudioSender pa;
    private DiscordConfigPane pane;
    /** Guards the slash-command /iam PIN path against brute force over Discord (see PinAttemptLimiter). */
    private final PinAttemptLimiter pinLimiter = new PinAttemptLimiter();

    /** JDA calls block (login, joining/leaving voice) — run them off the EDT. */
    private ExecutorService worker;

    /** Connection status, mirrored into the pane. */
    private volatile String statusText = "Not connected";
    /**
     * Status fields are written from the worker and init and read through the getters, so both are
     * volatile.
     */
    private volatile boolean statusError = false;

    @Override
    public String getId() { return ID; }

    @Override
    public String getName() { return "Discord Party"; }

    @Override
    public String getVersion() { return "1.0.0"; }

    @Override
    public String getAuthor() { return "QUP Karaoke"; }

    @Override
    public String getDescription() {
        return "Runs a Discord karaoke room: mutes the crowd, puts the current singer on stage, pages missing singers, and plays filler into the channel.";
    }

    @Override
    public void init(PluginContext context) {
        this.ctx = context;
        this.log = context.getLogger();
        File dataDir = context.getPluginDataDir();
        this.configFile = new File(dataDir, DiscordConfig.FILE_NAME);
        this.config = DiscordConfig.load(configFile);
        this.singers = new SingerMap(new File(dataDir, "singer-map.tsv"));

        // Single daemon worker thread for all JDA work.
        this.worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "discord-plugin");
            t.setDaemon(true);
            return t;
        });

        this.bot = new DiscordBot(log, this::onStatus, this);
        this.pa = new PaAudioSender(log);
        this.room = new RoomController(context, bot, singers, config, log);
        // Targets are pushed to the bot before any connect, so the guild and channel ids are in
        // place when it logs in.
        applyTargets();

        // Connecting runs on the worker so init returns at once. Otherwise the status records why
        // the plugin is idle.
        if (config.enabled && config.isConfigured()) {
            worker.execute(this::connectAndStart);
        } else {
            onStatus(config.enabled ? "Not configured yet" : "Disabled", false);
        }
        log.info("Discord Party plugin initialised (" + singers.size() + " singer mapping(s))");
    }

    @Override
    public JPanel getConfigPanel() {
        // The pane is created once and reused. onStatus and refreshPaneTable skip pane updates
        // until it exists.
        if (pane == null) pane = new DiscordConfigPane(this);
        return pane;
    }

    @Override
    public void onConfigPanelClosed() {
        try {
            if (pane != null) pane.savePreferences();
        } catch (Throwable t) {
            if (log != null) log.warning("[Discord] saving config failed: " + t);
        }
    }

    @Override
    public void shutdown() {
        // Shutdown order: the filler tap is detached first so the host stops feeding audio, then
        // the sender and limiter are cleared, the room stops, the bot disconnects and the worker
        // is stopped. Each step has its own try so one failure does not skip the rest.
        try { ctx.setFillerAudioTap(null); } catch (Throwable ignored) {}
        try { if (pa != null) pa.reset(); } catch (Throwable ignored) {}
        pinLimiter.clear();
        // The room is told whether the bot is still ready when it stops.
        try { if (room != null) room.stop(bot != null && bot.isReady()); } catch (Throwable t) { log.warning("Discord: room stop: " + t); }
        try { if (bot != null) bot.disconnect(); } catch (Throwable ignored) {}
        if (worker != null) {
            worker.shutdownNow();
            try { worker.awaitTermination(500, TimeUnit.MILLISECONDS); } catch (InterruptedException ignored) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
        }
        log.info("Discord Party plugin shut down");
    }

    // --- PlaybackListenerPlugin -------------------------------------------------------------

    @Override
    public void onSongStarted(PlaybackEvent event) {
        // Null start events are dropped rather than forwarded.
        if (!isRunning() || event == null) return;
        room.onSongStarted(event);
    }

    @Override
    public void onSongEnded() {
        if (!isRunning()) return;
        room.onSongEnded();
    }

    @Override
    public void onNextSongPrefetch(PlaybackEvent next) {
        if (!isRunning()) return;
        room.onNextSongPrefetch(next);
    }

    private boolean isRunning() {
        return config.enabled && room != null && bot != null && bot.isReady();
    }

    // --- CommandHandler (/iam, /whoami) -----------------------------------------------------

    /**
     * A refusal that says why: unknown singer, no PIN on file, or wrong PIN.
     */
    private static String refusalMessage(PluginContext ctx, String name) {
        // The escaped form is only used in the reply text, while the raw name is used for the
        // lookups.
        String safe = RoomController.safe(name);
        // Checks run in a fixed order: unknown singer first, then no PIN on file. Only if both
        // pass is the PIN called wrong.
        if (!ctx.singerExists(name)) {
            return "I can't find a singer called **" + safe + "** tonight. "
                    + "It has to match the name on the KJ's list exactly — check the spelling, "
                    + "or ask them to add you.";
        }
        if (!ctx.singerHasPin(name)) {
            return "**" + safe + "** doesn't have a PIN yet. Sign in on the QUP app once and one "
                    + "gets set automatically — then try again. The KJ can also map you by hand.";
        }
        return "That's not the PIN for **" + safe + "**. If you've forgotten it, "
                + "the KJ can look it up or map you by hand.";
    }

    @Override
    public boolean isPinRequired() {
        return config.requirePin;
    }

    @Override
    public String onIam(String discordUserId, String discordDisplayName, String singerName, String pin) {
        // A blank or missing name means "unmap me", and the reply says whether a mapping existed.
        if (singerName == null || singerName.trim().isEmpty()) {
            boolean had = singers.remove(discordUserId);
            refreshPaneTable();
            return had ? "Cleared — you're no longer mapped to a singer name." : "You weren't mapped to anything.";
        }
        // The name is trimmed before it is verified and stored, so " Ann " is mapped as "Ann".
        singerName = singerName.trim();
        if (config.requirePin) {
            // Lockout is checked before verification, so a locked-out user cannot test any PIN
            // until the cool-off ends.
            if (pinLimiter.isLockedOut(discordUserId)) {
                // Rounds the remaining seconds up to whole minutes: 61 s gives (61+59)/60 = 2, and
                // 1 s gives 1.
                long mins = (pinLimiter.lockoutSecondsRemaining(discordUserId) + 59) / 60;
                return "Too many attempts. Try again in about " + mins + " minute(s), or ask the KJ to map you.";
            }
            if (!ctx.verifySingerPin(singerName, pin)) {
                // recordFailure returns true only on the failure that starts a cool-off, so the
                // warning suffix and error status appear once per lockout.
                boolean nowLocked = pinLimiter.recordFailure(discordUserId);
                // Log which check failed.
                String reason = !ctx.singerExists(singerName) ? "no such singer"
                        : !ctx.singerHasPin(singerName) ? "no PIN on file for that name"
                        : "wrong PIN";
                log.warning("Discord: /iam refused for " + discordDisplayName + " -> '" + singerName
                        + "' (" + reason + ")" + (nowLocked ? " — now in cool-off" : ""));
                if (nowLocked) {
                    onStatus("PIN cool-off: " + discordDisplayName + " after 10 failed /iam attempts", true);
                }
                // The user-facing reply repeats the same three checks to explain the refusal.
                return refusalMessage(ctx, singerName);
            }
            // A correct PIN wipes the user's earlier failures.
            pinLimiter.recordSuccess(discordUserId);
        }
        // When no PIN is required, any non-blank name is accepted. The mapping is stored with
        // origin SLASH, along with the user's current display name.
        singers.put(discordUserId, singerName, SingerMap.Origin.SLASH);
        singers.noteDiscordName(discordUserId, discordDisplayName);
        refreshPaneTable();
        log.info("Discord: /iam " + discordDisplayName + " -> '" + singerName + "'"
                + (config.requirePin ? " (PIN verified)" : ""));
        return "Got it — you're **" + RoomController.safe(singerName)
                + "**. When that name comes up, you'll be put on stage automatically.";
    }

    @Override
    public String onWhoAmI(String discordUserId) {
        // forUser gives null for an unmapped user, which produces the hint to run /iam.
        SingerMap.Entry e = singers.forUser(discordUserId);
        if (e == null) {
            return "You're not mapped yet. Run `/iam <your singer name>`.";
        }
        return "You're mapped to **" + RoomController.safe(e.singerName) + "**.";
    }

    // --- Accessors used by the config pane --------------------------------------------------

    public DiscordConfig getConfig() { return config; }
    public SingerMap getSingers() { return singers; }
    public DiscordBot getBot() { return bot; }
    public PaAudioSender getPa() { return pa; }
    public RoomController getRoom() { return room; }
    public String getStatusText() { return statusText; }
    public boolean isStatusError() { return statusError; }

    /** Pane edits change config; persist, update targets, and (re)apply PA state. */
    public void saveConfig() {
        try {
            // On a save failure the method returns early, so targets, room and PA state are not
            // re-applied.
            config.save(configFile);
        } catch (Exception e) {
            log.warning("Discord: config save failed: " + e.getMessage());
            onStatus("Could not save settings: " + e.getMessage(), true);
            return;
        }
        applyTargets();
        if (room != null) room.setConfig(config);
        // PA changes may join or leave voice, so they run on the worker rather than the caller's
        // thread.
        worker.execute(this::applyPaState);
    }

    /** Connect (async) — pane buttons should not touch JDA themselves. */
    public void connectAsync(Runnable onDone) {
        worker.execute(() -> {
            connectAndStart();
            // onDone runs on the event thread after the attempt whether or not the connect
            // succeeded.
            if (onDone != null) SwingUtilities.invokeLater(onDone);
        });
    }

    /** Disconnect + reset room state without losing the config. */
    public void disconnectAsync(Runnable onDone) {
        worker.execute(() -> {
            try { ctx.setFillerAudioTap(null); } catch (Throwable ignored) {}
            if (pa != null) pa.reset();
            // The old room is stopped and replaced with a fresh controller, so a later connect
            // starts from a clean room while keeping the config and singer map.
            if (room != null) room.stop(bot.isReady());
            room = new RoomController(ctx, bot, singers, config, log);
            // Voice is left before the bot disconnects.
            bot.leaveVoice();
            bot.disconnect();
            if (onDone != null) SwingUtilities.invokeLater(onDone);
        });
    }

    public void setupChannelAsync(Consumer<List<String>> onDone) {
        worker.execute(() -> {
            List<String> result = bot.setupChannel();
            String role = bot.getRoleId();
            // The bot's role id is copied into the config and saved only when it is non-blank and
            // differs from the stored one. A failed save is ignored.
            if (DiscordConfig.notBlank(role) && !role.equals(config.onStageRoleId)) {
                config.onStageRoleId = role;
                try { config.save(configFile); } catch (Exception ignored) {}
            }
            // Setup has just denied @everyone Speak; the room re-applies its open-mic state over it.
            if (room != null) room.setConfig(config);
            // The setup result is handed to onDone on the event thread.
            if (onDone != null) SwingUtilities.invokeLater(() -> onDone.accept(result));
        });
    }

    // --- internals --------------------------------------------------------------------------

    private void connectAndStart() {
        if (!config.enabled) { onStatus("Disabled", false); return; }
        // If the connect fails, nothing after it runs and the room is not started.
        if (!bot.connect(config.botToken)) return;
        applyTargets();
        // A missing room is rebuilt, then given the latest config before start. PA state is
        // applied last, once the bot is ready.
        if (room == null) room = new RoomController(ctx, bot, singers, config, log);
        room.setConfig(config);
        room.start();
        applyPaState();
    }

    private void applyTargets() {
        if (bot != null) {
            bot.setTargets(config.guildId, config.voiceChannelId, config.announceChannelId, config.onStageRoleId);
        }
    }

    /**
     * Wire/unwire the filler streaming tap + voice connection to match the config + bot state.
     */
    private void applyPaState() {
        // If the bot is not ready, nothing is done here, because connectAndStart calls this again
        // after connecting.
        if (bot == null || !bot.isReady()) return; // applied on connect
        try {
            if (config.enabled && config.botPlaysFiller) {
                // The sender is reset before joining, so stale queued frames are not sent into the
                // channel.
                pa.reset();
                // The tap is installed only after a successful join. Otherwise it is cleared and
                // an error status is shown.
                if (bot.joinVoice(pa)) {
                    ctx.setFillerAudioTap(pa);
                    log.info("Discord: PA on — filler will play into the channel");
                } else {
                    ctx.setFillerAudioTap(null);
                    onStatus("Could not join the voice channel for filler playback", true);
                }
            } else {
                ctx.setFillerAudioTap(null);
                pa.reset();
                bot.leaveVoice();
            }
        } catch (Throwable t) {
            // Failures are logged rather than thrown, so the worker thread survives for later
            // tasks.
            log.warning("Discord: PA state change failed: " + t);
        }
    }

    private void onStatus(String text, boolean error) {
        this.statusText = text;
        this.statusError = error;
        if (pane != null) pane.refreshStatus();
    }

    private void refreshPaneTable() {
        if (pane != null) pane.refreshMappingsLater();
    }
}
