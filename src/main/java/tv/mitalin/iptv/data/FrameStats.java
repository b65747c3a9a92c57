/*
 * Plain mutable frame counters with no locking of their own.
 */
package tv.mitalin.iptv.data;

public final class FrameStats {
    public int totalFrames;
    public int slowFrames;
    public int frozenFrames;
    public long totalNanos;
}
