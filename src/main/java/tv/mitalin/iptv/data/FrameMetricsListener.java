/*
 * Counts frames reported by a window's frame metrics into one shared FrameStats. Every callback
 * adds to the total, whatever the frame's duration.
 */
package tv.mitalin.iptv.data;

import android.view.FrameMetrics;
import android.view.Window;

public final class FrameMetricsListener implements Window.OnFrameMetricsAvailableListener {
    public final FrameStats stats;

    public FrameMetricsListener(FrameStats stats) {
        this.stats = stats;
    }

    @Override
    public final void onFrameMetricsAvailable(Window window, FrameMetrics frameMetrics, int i) {
        FrameStats frameStats = this.stats;
        long duration = frameMetrics.getMetric(FrameMetrics.TOTAL_DURATION);
        frameStats.totalFrames++;
        // durations at or above these thresholds count as slow or frozen frames
        if (duration >= 50000000L) {
            frameStats.slowFrames++;
        }
        if (duration >= 700000000L) {
            frameStats.frozenFrames++;
        }
    }
}
