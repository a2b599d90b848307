/*
 * Drives PinAttemptLimiter with a clock the test moves by hand. It checks per-user failure counts,
 * the lockout on the tenth failure and how long it lasts, and how a success or an expired window
 * resets the count.
 */
package com.cyvatix.plugins.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class PinAttemptLimiterTest {

    private final AtomicLong now = new AtomicLong(1_000_000L);
    /**
     * The limiter reads time only through now::get, so time moves only when the test calls
     * addAndGet.
     */
    private final PinAttemptLimiter limiter = new PinAttemptLimiter(now::get);

    @Test
    void tenFailuresInTheWindowLockOutForTwoMinutes() {
        for (int i = 1; i < 10; i++) assertFalse(limiter.recordFailure("u"));
        assertFalse(limiter.isLockedOut("u"));
        assertTrue(limiter.recordFailure("u"), "the tenth failure starts the cool-off");
        assertFalse(limiter.recordFailure("u"), "reported once");
        assertTrue(limiter.isLockedOut("u"));
        assertFalse(limiter.isLockedOut("someone else"));

        now.addAndGet(60_001L);
        // 60 001 ms into a 120 000 ms lockout leaves 59 999 ms, reported as 60 s, so the remaining
        // seconds are rounded up.
        assertEquals(60L, limiter.lockoutSecondsRemaining("u"));
        now.addAndGet(60_000L);
        assertFalse(limiter.isLockedOut("u"));
        // Once the lockout has been served, the next failure counts as the first of a fresh run.
        assertFalse(limiter.recordFailure("u"), "a served cool-off starts a fresh count");
    }

    @Test
    void aSuccessOrAnExpiredWindowResetsTheCount() {
        for (int i = 0; i < 9; i++) limiter.recordFailure("u");
        limiter.recordSuccess("u");
        // The success wiped the nine earlier failures, so this one cannot reach ten.
        assertFalse(limiter.recordFailure("u"));

        for (int i = 0; i < 8; i++) limiter.recordFailure("v");
        // One ms past WINDOW_MS the eight earlier failures are forgotten, so two more stay below
        // ten.
        now.addAndGet(PinAttemptLimiter.WINDOW_MS + 1);
        assertFalse(limiter.recordFailure("v"));
        assertFalse(limiter.recordFailure("v"));
    }
}
