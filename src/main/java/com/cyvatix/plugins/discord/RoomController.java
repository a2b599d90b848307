/*
 * Drives a Discord voice room from karaoke playback events: it marks who is on stage, announces
 * singers, holds or skips a song when no mapped account is in the karaoke channel, and opens or
 * closes the open mic. Public entry points capture event values and queue work onto one daemon
 * thread, so the song fields below are changed only on that thread. A fixed-delay poll started by
 * start runs tick, which checks the grace hold, then singer presence, then re-applies the room
 * state. Delayed one-shot checks on the same executor compare songSeq to ignore songs that have
 * since changed. stop cancels the poll and shuts the executor down, and start builds a new one.
 */
package com.cyvatix.plugins.discord;

import com.cyvatix.plugin.PlaybackEvent;
import com.cyvatix.plugin.PluginContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class RoomController {

    /**
     * Poll interval, set by the qup.discord.pollMs system property; the default is 1000 ms.
     */
    private static final long POLL_MS = Long.getLong("qup.discord.pollMs", 1000L);

    /**
     * Delay after pausing before verifyPaused checks that the player really stopped.
     */
    private static final long PAUSE_VERIFY_MS = 400L;

    /**
     * One poll plus 200 ms, with a floor of 200 ms: the default 1000 ms poll gives 1200 ms.
     */
    private static final long PRESENCE_CONFIRM_MS =
            Math.max(200L, POLL_MS + 200L);

    /**
     * How long a mapped singer must stay absent mid-song before counting as having left.
     */
    private static final long LEAVE_DEBOUNCE_MS = 5000L;

    private final PluginContext ctx;
    private final DiscordBot bot;
    private final SingerMap singers;
    private final Logger log;
    /**
     * Volatile because setConfig replaces it on the caller's thread while the room thread reads
     * it.
     */
    private volatile DiscordConfig cfg;
    /**
     * Replaced by start after a stop; volatile so event threads calling submit see the new
     * executor.
     */
    private volatile ScheduledExecutorService exec;
    /**
     * Handle of the repeating tick; null or cancelled means no poll is running.
     */
    private ScheduledFuture<?> poll;

    private boolean inSong = false;
    private String currentSinger = null;
    private String currentTitle = null;
    private List<String> currentUserIds = Collections.emptyList();
    private long songStartedAtMs = 0L;
    private int songLengthSec = -1;
    /**
     * Wall-clock time at which a grace hold ends and the song is skipped; 0 when no hold is
     * running.
     */
    private long graceDeadlineMs = 0L;
    /**
     * True while the song is paused waiting for an absent singer; the room stays open and leave
     * timing is suspended meanwhile.
     */
    private boolean pausedForMissing = false;
    /**
     * Start of the current mid-song absence; 0 means the singer was present at the last poll or no
     * absence is being timed.
     */
    private long absentSinceMs = 0L;
    /**
     * Set after the left-channel notice so it is posted once per song when skipping on leave is
     * off.
     */
    private boolean announcedLeft = false;
    /**
     * Last value sent to the bot; null forces the next evaluateRoom to send whatever it computes.
     */
    private Boolean appliedRoomOpen = null;
    /**
     * Normalized singer|title of the last up-next notice; it is not cleared when songs end.
     */
    private String lastUpNextKey = null;

    /**
     * Bumped on each non-filler song start, so a delayed check holding an older value knows its
     * song is gone.
     */
    private long songSeq = 0;
    /**
     * Short status text; volatile because it is written on the room thread and may be read from
     * others.
     */
    public volatile String lastAction = "idle";

    public RoomController(PluginContext ctx, DiscordBot bot, SingerMap singers,
                          DiscordConfig cfg, Logger log) {
        this.ctx = ctx;
        this.bot = bot;
        this.singers = singers;
        this.cfg = cfg;
        this.log = log;
        this.exec = newExecutor();
    }

    /**
     * A single daemon thread runs queued room tasks one at a time, in order, and does not keep the
     * JVM alive.
     */
    private static ScheduledExecutorService newExecutor() {
        return Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "discord-room");
            t.setDaemon(true);
            return t;
        });
    }

    public void setConfig(DiscordConfig cfg) {
        this.cfg = cfg;
        // The config field changes at once; the re-evaluation is queued behind any room tasks
        // already waiting.
        submit(() -> {
            // force the room state to be re-applied under the new config
            appliedRoomOpen = null;
            evaluateRoom();
        });
    }

    public void start() {
        // stop shut the executor down, so a restart gets a new one; stop may also have reopened the
        // room, so the room state is applied afresh.
        if (exec.isShutdown()) {
            exec = newExecutor();
            appliedRoomOpen = null;
        }
        // Calling start twice while polling does not schedule a second poll.
        if (poll == null || poll.isCancelled()) {
            poll = exec.scheduleWithFixedDelay(this::tick, POLL_MS, POLL_MS, TimeUnit.MILLISECONDS);
        }
        // Applies the room state now rather than waiting for the first tick.
        submit(this::evaluateRoom);
    }

    public void stop(boolean restoreOpenRoom) {
        ScheduledFuture<?> p = poll;
        poll = null;
        // cancel(false) lets a tick that is already running finish.
        if (p != null) p.cancel(false);
        // The restore calls the bot directly on the caller's thread, before the executor stops; a
        // failure is only logged.
        if (restoreOpenRoom) {
            try {
                bot.clearOnStage();
                bot.setRoomOpen(true);
            } catch (Throwable t) {
                log.warning("Discord: room restore failed: " + t);
            }
        }
        // Tasks queued after this are rejected and silently dropped by submit, until start runs again.
        exec.shutdownNow();
    }

    /**
     * Event values are read here on the caller's thread, so only plain values reach the room
     * thread.
     */
    public void onSongStarted(final PlaybackEvent e) {
        final boolean filler = e.isFiller();
        final String singer = e.getSingerName();
        final String title = e.getSongTitle();
        final int length = e.getSongLength();
        submit(() -> handleSongStarted(filler, singer, title, length));
    }

    public void onSongEnded() {
        submit(this::handleSongEnded);
    }

    public void onNextSongPrefetch(final PlaybackEvent e) {
        // Null and filler prefetches post no up-next notice.
        if (e == null || e.isFiller()) return;
        final String singer = e.getSingerName();
        final String title = e.getSongTitle();
        submit(() -> handleUpNext(singer, title));
    }

    private void handleSongStarted(boolean isFiller, String singer, String title, int length) {
        if (isFiller) {
            // filler tracks are treated like the gap between songs
            handleSongEnded();
            return;
        }

        // Every per-song field is reset so nothing from the previous song's hold or absence
        // carries over.
        inSong = true;
        songSeq++;
        currentSinger = singer;
        currentTitle = title;
        songStartedAtMs = System.currentTimeMillis();
        // A non-positive length from the event falls back to the player's reported length.
        songLengthSec = length > 0 ? length : ctx.getKaraokeLengthSeconds();
        graceDeadlineMs = 0L;
        pausedForMissing = false;
        absentSinceMs = 0L;
        announcedLeft = false;

        currentUserIds = singers.userIdsForSinger(singer);
        bot.setOnStage(currentUserIds);

        // Empty for a null or empty title, else " — " plus the escaped title.
        String suffix = (title == null || title.isEmpty()) ? "" : " — " + safe(title);
        // With no mapped account there is no one to wait for, so no presence check or hold is
        // started.
        if (currentUserIds.isEmpty()) {
            bot.announce("🎤 Now singing: **" + safe(singer) + "**" + suffix
                    + "\n_(no Discord account mapped — run_ `/iam " + safe(singer)
                    + "` _to claim it)_");
            lastAction = "on stage: " + singer + " (unmapped)";
            log.info("Discord: no mapping for singer '" + singer + "'");

            evaluateRoom();
            return;
        }

        StringBuilder mentions = new StringBuilder();
        for (String id : currentUserIds) {
            if (mentions.length() > 0) mentions.append(' ');
            mentions.append(DiscordBot.mention(id));
        }
        bot.announce("🎤 Now singing: **" + safe(singer) + "**" + suffix
                + " — " + mentions);
        lastAction = "on stage: " + singer;
        log.info("Discord: '" + singer + "' -> " + currentUserIds
                + "; " + bot.describeChannelOccupancy());

        // If any mapped account is already in the channel, no hold is needed.
        if (anyPresent(currentUserIds)) {
            evaluateRoom();
            return;
        }

        // take a second look shortly before treating the singer as absent
        final long seq = songSeq;
        final String mentionText = mentions.toString();
        exec.schedule(() -> {
            // The delayed look does nothing if another song has started, the song has ended, or a
            // hold is already running.
            if (seq != songSeq || !inSong || pausedForMissing) return;
            if (anyPresent(currentUserIds)) {
                log.info("Discord: '" + currentSinger
                        + "' appeared on the second look");
                evaluateRoom();
                return;
            }
            log.info("Discord: '" + currentSinger + "' still absent; "
                    + bot.describeChannelOccupancy());
            beginMissingSingerFlow(currentSinger, mentionText);
        }, PRESENCE_CONFIRM_MS, TimeUnit.MILLISECONDS);
        // Runs at once, before the delayed look, so the room is judged on the song just started.
        evaluateRoom();
    }

    private void beginMissingSingerFlow(String singer, String mentions) {
        // A negative grace counts as zero, which skips the song at once without pausing.
        int grace = Math.max(0, cfg.graceSeconds);
        if (grace == 0) {
            bot.announce("⏭ " + mentions + " isn't here — skipping **"
                    + safe(singer) + "**.");
            lastAction = "skipped (absent, no grace): " + singer;
            ctx.karaokeNext();
            return;
        }
        pausedForMissing = true;
        // The absence so far belongs to the hold, not to a leave.
        absentSinceMs = 0L;
        // E.g. a 30 s grace sets the deadline 30000 ms from now; tickGrace skips once the clock
        // reaches it.
        graceDeadlineMs = System.currentTimeMillis() + grace * 1000L;
        lastAction = "holding for " + singer;
        ctx.karaokePause();

        // A single re-check; if the player still reports playing, pause is sent once more.
        exec.schedule(this::verifyPaused, PAUSE_VERIFY_MS, TimeUnit.MILLISECONDS);
        bot.announce("⏸ " + mentions + ", you're up! Join the karaoke channel — starting in "
                + grace + "s…");
        log.info("Discord: holding song for absent singer '" + singer
                + "' (" + grace + "s)");
        evaluateRoom();
    }

    private void verifyPaused() {
        // Does nothing if the hold has already ended, such as when the singer arrived or the song
        // changed.
        if (!pausedForMissing) return;
        if (ctx.isKaraokePlaying()) {
            log.info("Discord: pause didn't take, retrying");
            ctx.karaokePause();
        }
    }

    /**
     * Also used for filler starts; clears all song state and the stage list, then re-applies the
     * room.
     */
    private void handleSongEnded() {
        // Status changes only when leaving a real song, so repeated ends or fillers keep the last
        // status.
        if (inSong) lastAction = "between songs";
        inSong = false;
        currentSinger = null;
        currentTitle = null;
        currentUserIds = Collections.emptyList();
        graceDeadlineMs = 0L;
        pausedForMissing = false;
        absentSinceMs = 0L;
        announcedLeft = false;
        songLengthSec = -1;
        bot.clearOnStage();
        evaluateRoom();
    }

    private void handleUpNext(String singer, String title) {
        String key = SingerMap.normalize(singer) + "|" + SingerMap.normalize(title);
        // Repeat prefetches of the same normalized singer and title are ignored; only a change in
        // either posts again.
        if (key.equals(lastUpNextKey)) return;
        lastUpNextKey = key;

        List<String> ids = singers.userIdsForSinger(singer);
        StringBuilder sb = new StringBuilder("⏭ Up next: **").append(safe(singer)).append("**");
        if (title != null && !title.isEmpty()) sb.append(" — ").append(safe(title));
        for (String id : ids) sb.append(' ').append(DiscordBot.mention(id));
        if (ids.isEmpty()) sb.append("\n_(not mapped — run_ `/iam ")
                .append(safe(singer)).append("`_)_");
        bot.announce(sb.toString());
    }

    /**
     * Nothing runs while the bot is not ready; errors are caught and logged because an exception
     * escaping a fixed-delay task would cancel all later runs.
     */
    private void tick() {
        try {
            if (!bot.isReady()) return;
            // Grace runs first because it can end a hold, and tickSingerPresence skips while a
            // hold is running.
            tickGrace();
            tickSingerPresence();
            evaluateRoom();
        } catch (Throwable t) {
            log.warning("Discord: room tick error: " + t);
        }
    }

    /**
     * Ends a hold either way: play resumes when any mapped account arrives, otherwise the song is
     * skipped once the deadline passes.
     */
    private void tickGrace() {
        if (!pausedForMissing) return;
        if (anyPresent(currentUserIds)) {
            pausedForMissing = false;
            graceDeadlineMs = 0L;
            bot.announce("▶ **" + safe(currentSinger) + "** is here — here we go!");
            lastAction = "resumed: " + currentSinger;
            log.info("Discord: singer arrived, resuming");
            ctx.karaokePlay();
            return;
        }
        if (System.currentTimeMillis() >= graceDeadlineMs) {
            pausedForMissing = false;
            graceDeadlineMs = 0L;
            String s = currentSinger;
            bot.announce("⏭ No sign of **" + safe(s)
                    + "** — moving on. See the KJ to get back in.");
            lastAction = "skipped (absent): " + s;
            log.info("Discord: grace expired for '" + s + "', skipping");
            ctx.karaokeNext();
        }
    }

    private void tickSingerPresence() {
        if (!inSong || pausedForMissing || currentUserIds.isEmpty()) return;
        if (anyPresent(currentUserIds)) {
            absentSinceMs = 0L;
            return;
        }
        long now = System.currentTimeMillis();
        // The first absent poll only records the time; with the 5000 ms debounce, a singer missing
        // from t=0 is acted on at the first poll at or after t=5000, and any return to the channel
        // resets the timer.
        if (absentSinceMs == 0L) {
            absentSinceMs = now;
            return;
        }
        if (now - absentSinceMs < LEAVE_DEBOUNCE_MS) return;

        if (cfg.skipWhenSingerLeaves) {
            String s = currentSinger;
            // Clearing the timer means another full debounce must pass before this branch can act
            // again.
            absentSinceMs = 0L;
            bot.announce("⏭ **" + safe(s) + "** left the channel — moving on.");
            lastAction = "skipped (left): " + s;
            ctx.karaokeNext();
        } else if (!announcedLeft) {
            announcedLeft = true;
            bot.announce("👀 **" + safe(currentSinger)
                    + "** left the channel — letting the track play out.");
            lastAction = "singer left: " + currentSinger;
        }
    }

    private void evaluateRoom() {
        boolean open = desiredRoomOpen();
        // The bot is called only when the desired state differs from the last one applied, or when
        // none has been recorded.
        if (appliedRoomOpen != null && appliedRoomOpen == open) return;
        appliedRoomOpen = open;
        bot.setRoomOpen(open);
    }

    private boolean desiredRoomOpen() {
        // OFF keeps the mic closed and ALWAYS keeps it open; any other mode opens it outside
        // songs, during a hold, while the player is not playing, and in the configured intro and
        // outro windows.
        switch (cfg.openMicMode) {
            case OFF:
                return false;
            case ALWAYS:
                return true;
            default:
                if (!inSong) return true;
                if (pausedForMissing) return true;
                if (!ctx.isKaraokePlaying()) return true;
                int start = Math.max(0, cfg.openMicStartSeconds);
                int end   = Math.max(0, cfg.openMicEndSeconds);
                // With both windows at zero the mic stays closed for the whole playing song.
                if (start == 0 && end == 0) return false;

                // fall back to wall-clock time when the player reports no position
                int pos = ctx.getKaraokePositionSeconds();
                if (pos < 0) pos = (int) ((System.currentTimeMillis() - songStartedAtMs) / 1000L);
                // E.g. with start 10 the mic is open at positions 0 to 9 s.
                if (start > 0 && pos < start) return true;

                int len = ctx.getKaraokeLengthSeconds();
                if (len <= 0) len = songLengthSec;
                // E.g. with end 15 and a 200 s song the mic opens from position 185; the player's
                // length is preferred, and the stored length is used when it reports none.
                if (end > 0 && len > 0 && pos >= len - end) return true;
                return false;
        }
    }

    /**
     * True as soon as one mapped account is in the karaoke channel; an empty list gives false.
     */
    private boolean anyPresent(List<String> ids) {
        for (String id : ids) {
            if (bot.isInKaraokeChannel(id)) return true;
        }
        return false;
    }

    /**
     * Each task is wrapped so that an exception is logged instead of being lost on the room
     * thread.
     */
    private void submit(Runnable r) {
        try {
            exec.execute(() -> {
                try { r.run(); } catch (Throwable t) {
                    log.warning("Discord: room task error: " + t);
                }
            });
        } catch (RejectedExecutionException ignored) {}
    }

    /**
     * Puts a backslash before Discord Markdown characters so names and titles print literally;
     * null becomes empty. E.g. a*b becomes a\*b.
     */
    static String safe(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (char c : s.toCharArray()) {
            if (c == '*' || c == '_' || c == '`' || c == '~'
                    || c == '|' || c == '\\' || c == '>') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Returns a copy, so callers cannot change the stage list through it.
     */
    public List<String> currentOnStageIds() {
        return new ArrayList<>(currentUserIds);
    }
}
