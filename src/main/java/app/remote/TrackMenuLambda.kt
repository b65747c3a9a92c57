/*
 * Opens one choice dialog per kind from the current RemoteStatus, for audio track, subtitles,
 * video quality, audio delay or playback speed. Each branch builds labels and a preselected index
 * from that state and shows them with DialogHelper.showChoiceDialog. Its handler gets the same
 * state, activity and listener plus a kind, or, for delay and speed, the option list the labels
 * came from.
 */
package app.remote

import app.ui.DialogHelper
import kotlin.jvm.internal.Lambda

internal class TrackMenuLambda(private val playerState: RemoteStatus, private val activity: androidx.appcompat.app.AppCompatActivity, private val listener: DiscoveryManager, private val kind: Int) : Lambda<Unit>(0), () -> Unit {

    /**
     * The secondary constructor takes the activity first and only reorders the arguments for the
     * primary one.
     */
    constructor(activity: androidx.appcompat.app.AppCompatActivity, playerState: RemoteStatus, listener: DiscoveryManager, kind: Int) : this(playerState, activity, listener, kind)

    override // kotlin.jvm.functions.Function0
    fun invoke(): Unit {
        when (this.kind) {
            0 -> {
                // Non-blank meta is appended in parentheses, so a track labeled English with meta
                // 5.1 shows as "English (5.1)".
                val labels = this.playerState.audioTracks.map { track ->
                    if (track.meta.isBlank()) track.label else track.label + " (" + track.meta + ")"
                }
                var selected = this.playerState.audioTracks.indexOfFirst { it.selected }
                // With no selected track, the first entry is preselected.
                if (selected < 0) selected = 0
                DialogHelper.showChoiceDialog(this.activity, "TV Audio Track", labels, selected, null, TrackSelectionLambda(this.playerState, this.activity, this.listener, 0))
            }
            1 -> {
                // the first entry turns subtitles off, so track indices are shifted by one
                val labels2 = listOf("Off") + this.playerState.subtitleTracks.map { it.label }
                var selected2 = this.playerState.subtitleTracks.indexOfFirst { it.selected }
                selected2 = if (selected2 >= 0) selected2 + 1 else 0
                DialogHelper.showChoiceDialog(this.activity, "TV Subtitles", labels2, selected2, null, TrackSelectionLambda(this.playerState, this.activity, this.listener, 1))
            }
            2 -> {
                val labels3 = this.playerState.videoTracks.map { track ->
                    if (track.meta.isBlank()) track.label else track.label + " (" + track.meta + ")"
                }
                var selected3 = this.playerState.videoTracks.indexOfFirst { it.selected }
                if (selected3 < 0) selected3 = 0
                DialogHelper.showChoiceDialog(this.activity, "TV Video Quality", labels3, selected3, null, TrackSelectionLambda(this.playerState, this.activity, this.listener, 2))
            }
            3 -> {
                // This gives 21 values from -500 to 500. Positives get a plus sign and negatives
                // keep their own, giving labels like "+50 ms" and "-50 ms".
                val list = (-500..500 step 50).toList()
                val labels4 = list.map { (if (it > 0) "+" else "") + it + " ms" }
                var selected4 = list.indexOfFirst { it == this.playerState.audioDelayMs }
                // Only an exact match counts, so a delay of 120 ms preselects index 10, the 0 ms
                // entry.
                if (selected4 < 0) selected4 = list.indexOf(0)
                DialogHelper.showChoiceDialog(this.activity, "TV Audio Delay", labels4, selected4, null, PlaybackOptionHandler(list, this.activity, this.listener, 1))
            }
            else -> {
                val speeds = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f)
                // Matches within 0.05, so a speed of 1.24 still selects 1.25x.
                var selected5 = speeds.indexOfFirst { Math.abs(it - this.playerState.speed) < 0.05f }
                // fall back to 1.0x when the current speed is not in the list
                if (selected5 < 0) selected5 = 2

                // Float.toString makes labels such as "0.5x" and "1.0x".
                val labels5 = speeds.map { it.toString() + "x" }
                DialogHelper.showChoiceDialog(this.activity, "TV Playback Speed", labels5, selected5, null, PlaybackOptionHandler(speeds, this.activity, this.listener, 2))
            }
        }
    }
}
