/*
 * Tracks failed attempts against a clock function that defaults to DefaultClock.instance. All
 * three methods are synchronized on the instance, so the counter and the deadline change together.
 */
package app.remote;

public final class FailureBackoff {
    public int failures;
    public long blockedUntil;
    public final kotlin.jvm.functions.Function0 clock;

    public FailureBackoff() {
        DefaultClock defaultClock = DefaultClock.instance;
        this.clock = defaultClock;
    }

    // Every fifth failure blocks further attempts for one minute.
    public final synchronized void recordFailure() {
        if (++this.failures >= 5) {
            this.blockedUntil = ((Number) this.clock.invoke()).longValue() + (long) 60000;
            // The counter restarts at zero, so a new block needs five more failures.
            this.failures = 0;
        }
    }

    // Remaining block time, rounded up to whole seconds.
    public final synchronized long remainingSeconds() {
        long remaining = this.blockedUntil - ((Number) this.clock.invoke()).longValue();
        // Example: blocked at 1000 ms and asked at 1500 ms, the remaining 59500 becomes (59500 +
        // 999) / 1000 = 60 seconds; at or past the deadline the result is 0.
        return remaining <= (long) 0 ? 0L : (remaining + (long) 999) / (long) 1000;
    }

    public final synchronized void reset() {
        this.failures = 0;
        this.blockedUntil = 0L;
    }
}
