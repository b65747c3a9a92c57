/*
 * Holds mutable playback flags, a position and a watchdog timer. reset zeroes the position, clears
 * every flag and clears the watchdog.
 */
package tv.mitalin.iptv.util;

public final class StreamState {

    /**
     * Created once with 450L and kept for the object's lifetime. reset clears it rather than
     * replacing it.
     */
    public final ThresholdTimer watchdog = new ThresholdTimer(450L);
    public long position;
    public boolean started;
    public boolean stalled;
    public boolean buffering;
    public boolean finished;
    public boolean failed;

    public final void reset() {
        this.position = 0L;
        this.started = false;
        this.stalled = false;
        this.buffering = false;
        this.finished = false;
        this.failed = false;
        this.watchdog.clear();
    }
}
