/*
 * Drives either a position seek bar (mode 0) or a volume seek bar (mode 1) against
 * CastDiscoveryManager. Both modes set the shared trackingState flag while the user drags and
 * clear it on release. Argument order in the public constructors fixes the mode.
 */
package app.cast

import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref.BooleanRef

// Mode 0 drives the playback position, mode 1 drives the volume.
class PlaybackSeekListener private constructor(
    val label: TextView,
    val player: CastDiscoveryManager,
    val trackingState: BooleanRef,
    val mode: Int
) : SeekBar.OnSeekBarChangeListener {

    constructor(player: CastDiscoveryManager, label: TextView, trackingState: BooleanRef) :
        this(label, player, trackingState, 0)

    constructor(label: TextView, player: CastDiscoveryManager, trackingState: BooleanRef) :
        this(label, player, trackingState, 1)

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        when (mode) {
            0 -> {
                if (!fromUser) return
                // Progress is read as thousandths of the duration, preferring the live playback
                // state and then the session. With 120000 ms and progress 250 the label shows
                // 30000 ms. Nothing changes while the duration is unknown.
                val duration = player.playbackState.durationMs.takeIf { it > 0L }
                    ?: player.currentSession?.durationMs
                    ?: 0L
                if (duration > 0L) {
                    label.text = CastDialogHelper.formatTime(duration * progress / 1000L)
                }
            }
            else -> {
                label.text = "$progress%"
                // The label follows every change, but the volume is sent only for user moves, so
                // progress 40 sets 0.4.
                if (fromUser) player.setVolume(progress.toFloat() / 100f)
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        when (mode) {
            0 -> trackingState.element = true
            else -> trackingState.element = true
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        when (mode) {
            0 -> {
                trackingState.element = false
                val duration = player.playbackState.durationMs.takeIf { it > 0L }
                    ?: player.currentSession?.durationMs
                    ?: 0L
                if (duration > 0L && seekBar != null) {
                    // Seeking waits for release, so dragging only moves the label. The duration is
                    // re-read here with the same fallback.
                    player.seek(duration * seekBar.progress / 1000L)
                }
            }
            else -> trackingState.element = false
        }
    }
}
