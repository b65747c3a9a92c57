/*
 * Runs one of two delayed actions carrying a Long, picked by kind: kind 0 handles a held left key
 * on an EPG timeline row, any other kind shows an ASS session's load message if still current.
 */
package app.epg2

import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.source.preload.PreloadMediaSource
import app.subtitle.AssSession
import tv.mitalin.iptv.ui.epg.EpgTimelineRowView
import tv.mitalin.iptv.util.KeyAction

internal class DispatchRunnable(
    private val target: Any,
    private val time: Long,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val row = target as EpgTimelineRowView
                row.pendingSeek = null
                if (!row.focused || !row.isAttachedToWindow) return
                val current = row.callbacks.onLeftHoldTimer?.invoke() ?: KeyAction.CONSUME
                // Enters past catch-up at time when focus is within 1800 seconds of the timeline
                // start, or when stepping backward fails; for example, 1200 seconds in enters at
                // once without stepping.
                if (current == KeyAction.ENTER_PAST_CATCHUP && (row.focusTime - row.timelineStart <= AUTO_ENTER_LEAD_SECONDS || !row.stepBackward())) {
                    row.callbacks.onEnterPastCatchup?.invoke(time)
                }
            }
            else -> {
                val loader = target as AssSession
                if (!loader.closed.get() && time == loader.requestGeneration.get()) {
                    loader.callback.showLoadMessage()
                }
            }
        }
    }

    companion object {
        private const val AUTO_ENTER_LEAD_SECONDS = 1800L
    }
}
