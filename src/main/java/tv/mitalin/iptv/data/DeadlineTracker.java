/*
 * Tracks a deadline 20 seconds after the last reset and reports when a given time has reached it.
 */
package tv.mitalin.iptv.data;

public final class DeadlineTracker {
    public long deadlineMillis;

    public final void resetDeadline(long nowMillis) {
        this.deadlineMillis = nowMillis + 20000;
    }

    public final boolean isDue(long nowMillis, long thresholdMillis, boolean enforceThreshold) {
        // Before any reset the deadline is 0. With enforceThreshold, now must also reach
        // thresholdMillis: deadline 20000, now 25000 and threshold 30000 give false.
        return nowMillis >= this.deadlineMillis && (!enforceThreshold || nowMillis >= thresholdMillis);
    }
}
