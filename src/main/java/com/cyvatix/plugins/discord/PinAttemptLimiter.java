package com.cyvatix.plugins.discord;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/**
 * Rate limiting for the Discord /iam PIN-verify path, so a guild member can't brute-force a
 * singer's PIN through the bot. State is kept in memory only.
 */
public class PinAttemptLimiter {

    /**
     * Ten failures within the window trigger a lockout that lasts as long as the window, 2
     * minutes.
     */
    static final int MAX_ATTEMPTS = 10;
    /** Rolling failure window; crossing MAX_ATTEMPTS within it starts a cool-off of equal length. */
    static final long WINDOW_MS = 120_000L;

    private static class State {
        int failures;
        long firstFailureMs;
        long lockedUntilMs;
    }

    /**
     * All public methods are synchronized, so the concurrent map is not what keeps State updates
     * atomic.
     */
    private final Map<String, State> byUser = new ConcurrentHashMap<>();
    private final LongSupplier clock;

    public PinAttemptLimiter() {
        this(System::currentTimeMillis);
    }

    PinAttemptLimiter(LongSupplier clock) {
        this.clock = clock;
    }

    /** True if this Discord user currently owes a cool-off period. */
    public synchronized boolean isLockedOut(String userId) {
        State s = byUser.get(userId);
        if (s == null) return false;
        // The clock is injectable so tests can step time.
        if (s.lockedUntilMs > clock.getAsLong()) return true;
        // Only an expired lockout clears the entry; failures that never reached a lockout stay
        // until the window rolls over.
        if (s.lockedUntilMs != 0) byUser.remove(userId); // cool-off served — fresh slate
        return false;
    }

    /** Seconds left on a cool-off, for the "try again in N minutes" reply. */
    public synchronized long lockoutSecondsRemaining(String userId) {
        State s = byUser.get(userId);
        if (s == null) return 0;
        long left = s.lockedUntilMs - clock.getAsLong();
        // Rounds up to whole seconds, so 1ms left reports 1.
        return left > 0 ? (left + 999) / 1000 : 0;
    }

    /**
     * Record a failed PIN verification. Returns true when this failure tips the user into a
     * cool-off (so the caller can log/notify once).
     */
    public synchronized boolean recordFailure(String userId) {
        long now = clock.getAsLong();
        State s = byUser.computeIfAbsent(userId, k -> new State());
        // A failure more than 2 minutes after the first one in the window starts a new window with
        // the count reset.
        if (s.firstFailureMs == 0 || now - s.firstFailureMs > WINDOW_MS) {
            s.firstFailureMs = now;
            s.failures = 0;
        }
        s.failures++;
        // The lockout is set only when none is active, so further failures during a cool-off
        // neither extend it nor report true again.
        if (s.failures >= MAX_ATTEMPTS && s.lockedUntilMs <= now) {
            s.lockedUntilMs = now + WINDOW_MS;
            return true;
        }
        return false;
    }

    /** A verified PIN clears the user's failure slate. */
    public synchronized void recordSuccess(String userId) {
        byUser.remove(userId);
    }

    /** Forget everything — call on plugin shutdown. */
    public synchronized void clear() {
        byUser.clear();
    }
}
