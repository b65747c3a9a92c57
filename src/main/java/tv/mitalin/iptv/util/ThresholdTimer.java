package tv.mitalin.iptv.util;

public final class ThresholdTimer {

    public long lastValue;
    public long lastTime;
    public boolean fired;
    public boolean armed;

    public final long threshold;

    public ThresholdTimer(long threshold) {
        this.threshold = threshold;
    }

    /**
     * Update the timer with a new sample.
     * Resets when the count is zero or the value changes.
     *
     * @param count    Sample count; zero restarts the timer
     * @param value    Observed value
     * @param now      Current time
     */
    public final boolean update(int count, long value, long now) {
        if (count == 0) {
            lastValue = value;
            lastTime = now;
            fired = false;
            armed = true;
        } else if (!armed || value != lastValue) {
            lastValue = value;
            lastTime = now;
            fired = false;
            armed = true;
        }

        // Fires at most once per run: with threshold 500 and lastTime 1000, a call at now 1500
        // returns true and later calls return false until a restart.
        if (!fired && (now - lastTime) >= threshold) {
            fired = true;
            return true;
        }

        return false;
    }

    /**
     * Attempt to fire manually.
     */
    public final boolean tryFire() {
        if (armed && !fired) {
            fired = true;
            return true;
        }
        return false;
    }

    /**
     * Disarm the timer; returns true if it was armed and had not fired.
     */
    public final boolean consume() {
        if (!armed) {
            fired = false;
            lastValue = 0;
            lastTime = 0;
            return false;
        }
        // Read before clearing, so the result is true only if the timer was armed and had not
        // fired.
        boolean fired = this.fired;
        armed = false;
        this.fired = false;
        lastValue = 0;
        lastTime = 0;
        return !fired;
    }

    /**
     * Reset timer state.
     */
    public final void clear() {
        lastValue = 0;
        lastTime = 0;
        fired = false;
        armed = false;
    }
}
