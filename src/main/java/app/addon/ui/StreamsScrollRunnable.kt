/*
 * A posted task for the streams screen. Mode 0 focuses the remembered stream, and mode 1 clears
 * scrollPending. Other modes refocus only when nothing holds focus and playback has not been
 * launched.
 */
package app.addon.ui

import tv.mitalin.iptv.ui.addon.AddonStreamsActivity

class StreamsScrollRunnable(
    private val activity: AddonStreamsActivity,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                val size = activity.streamAdapter.streams.size
                if (size > 0) {
                    // Clamping keeps a stale index in range, so index 7 with 5 streams focuses
                    // index 4. An empty list is skipped.
                    activity.focusStream(
                        activity.focusedStreamIndex.coerceIn(0, size - 1), true
                    )
                }
            }

            1 -> {
                activity.scrollPending = false
            }

            else -> {
                // Restore focus only when nothing holds it and playback has not started
                if ((activity.currentFocus == null) && !activity.playbackLaunched) {
                    val size: Int = activity.streamAdapter.streams.size
                    if (size > 0) {
                        activity.focusStream(
                            activity.focusedStreamIndex.coerceIn(0, size - 1), true
                        )
                    }
                }
            }
        }
    }
}
