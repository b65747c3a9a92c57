/*
 * Maps one RemoteStatus onto the now-playing card's views. update first records the status in the
 * shared lastState and fills the device header and text-input box. It then switches between an
 * idle browsing layout, when playbackKind is "none", and a playing layout with poster, play/pause,
 * favourite and seek controls. Last it rebuilds the row of option chips, whose clicks open
 * RemoteDialogs menus or send keys using the status captured when the chip was built.
 */
package app.remote

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import coil.Coil
import coil.request.ImageRequest
import app.host.HostActivity
import kotlin.jvm.internal.Ref

internal class NowPlayingUpdater(
    private val focusColor: Int,
    private val store: DiscoveryManager,
    private val dp: DpToPxConverter,
    private val scope: HostActivity,
    private val inputBg: GradientDrawable,
    private val textInput: EditText,
    private val posterView: ImageView,
    private val transportRow: LinearLayout,
    private val optionsRow: LinearLayout,
    private val seekBar: SeekBar,
    private val nowPlayingTitle: TextView,
    private val nowPlayingSubtitle: TextView,
    private val nowPlayingMeta: TextView,
    private val browsingTitle: TextView,
    private val browsingSubtitle: TextView,
    private val playPauseBtn: TextView,
    private val favoriteBtn: TextView,
    private val currentTime: TextView,
    private val totalTime: TextView,
    private val liveBadge: TextView,
    private val muteBtn: TextView,
    private val seekBarDragging: Ref.BooleanRef,
    private val lastState: Ref.ObjectRef<RemoteStatus?>,
) {
    fun update(s: RemoteStatus?) {
        // Stored before the null check, so a null status clears lastState while every view keeps
        // showing the previous status.
        lastState.element = s
        if (s == null) return
        nowPlayingTitle.text = s.deviceName
        nowPlayingSubtitle.text = buildString {
            append("Profile: ")
            append(s.activeProfile)
            append("  •  Vol ")
            append(s.volume)
            append("/")
            append(s.maxVolume)
            if (s.isMuted) {
                append(" (Muted)")
            }
        }
        nowPlayingMeta.text = s.activeProfile
        // The input box is styled by whether the TV reports a focused text field, and the hint
        // quotes the TV's own hint when one is given, for example "TV: Search".
        val focused = s.textInputFocused
        if (focused) {
            inputBg.setStroke(dp(1), focusColor)
            inputBg.setColor(android.graphics.Color.parseColor("#2238BDF8"))
            textInput.hint = if (s.textInputHint.isNotBlank()) {
                "TV: ${s.textInputHint}"
            } else {
                "TV text input focused — type here"
            }
        } else {
            inputBg.setStroke(dp(1), android.graphics.Color.parseColor("#24FFFFFF"))
            inputBg.setColor(android.graphics.Color.parseColor("#14FFFFFF"))
            textInput.hint = "Type here for TV input / search..."
        }
        val kind = s.playbackKind
        val isIdle = kind == "none"
        if (isIdle) {
            val screen = s.topScreen.replaceFirstChar { it.uppercase() }
            browsingTitle.text = "Browsing $screen"
            browsingSubtitle.text = "Use D-Pad or tap Play on TV from your library"
            posterView.setImageDrawable(null)
            transportRow.visibility = View.GONE
            playPauseBtn.text = "▶ / ⏸"
            favoriteBtn.visibility = View.GONE
        } else {
            // The title falls back to the channel name, then to a fixed label when both are blank.
            val title = s.title.ifBlank { s.channelName }
            browsingTitle.text = title.ifBlank { "Playing on TV" }
            val channel = s.channelName
            // Joins channel and subtitle with " • ", skipping either when it is blank or equal to
            // the shown title, so channel "Ch 5" with subtitle "Evening" gives "Ch 5 • Evening".
            // If nothing is left, categoryName is used, and if that is blank too the playback kind
            // is shown with underscores as spaces, so "live_preview" becomes "Live preview".
            browsingSubtitle.text = buildString {
                if (channel.isNotBlank() && channel != browsingTitle.text) {
                    append(channel)
                }
                val meta = s.subtitle
                if (meta.isNotBlank() && meta != browsingTitle.text) {
                    if (isNotEmpty()) append(" • ")
                    append(meta)
                }
            }.ifBlank { s.categoryName.ifBlank { kind.replace('_', ' ').replaceFirstChar { it.uppercase() } } }
            if (s.artworkUrl.isNotBlank()) {
                val loader = Coil.imageLoader(posterView.context)
                val req = ImageRequest.Builder(posterView.context)
                    .data(s.artworkUrl)
                    .target(posterView)
                    .apply { crossfade(false) }
                    .build()
                loader.enqueue(req)
            } else {
                // Cleared so an earlier item's artwork does not stay on screen.
                posterView.setImageDrawable(null)
            }
            playPauseBtn.text = if (s.isPlaying) "⏸ Pause" else "▶ Play"
            // The favourite star is shown only for a streamId of zero or more.
            favoriteBtn.visibility = if (s.streamId >= 0) View.VISIBLE else View.GONE
            favoriteBtn.text = if (s.isFavourite) "★" else "☆"
            favoriteBtn.setTextColor(
                android.graphics.Color.parseColor(if (s.isFavourite) "#FACC15" else "#94A3B8")
            )
            // The transport row appears only for seekable items with a positive duration;
            // otherwise it is hidden and the live badge keeps whatever visibility it already had.
            if (s.seekable && s.durationMs > 0) {
                transportRow.visibility = View.VISIBLE
                seekBar.max = s.durationMs.toInt()
                // While the user drags the bar, incoming positions leave progress and the elapsed
                // label alone so the thumb does not jump under the finger. The position is clamped
                // to the duration, so 130000 ms against a 120000 ms duration sets progress to
                // 120000.
                if (!seekBarDragging.element) {
                    seekBar.progress = s.positionMs.coerceIn(0, s.durationMs).toInt()
                    currentTime.text = RemoteDialogs.formatDuration(s.positionMs)
                }
                totalTime.text = RemoteDialogs.formatDuration(s.durationMs)
                liveBadge.visibility = if (kind in listOf("live_preview", "live_fullscreen", "timeshift")) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            } else {
                transportRow.visibility = View.GONE
            }
        }
        muteBtn.text = if (s.isMuted) "Unmute" else "Mute"
        // Chips are rebuilt from scratch on every update, in the order audio, subtitles, quality,
        // aspect, delay, speed, next episode, each only when its condition holds.
        optionsRow.removeAllViews()
        if (s.audioTracks.isNotEmpty()) {
            // The label names the selected track, or "Audio" when none is marked selected;
            // subtitles fall back to "Off" the same way.
            val active = s.audioTracks.firstOrNull { it.selected }?.label ?: "Audio"
            RemoteDialogs.addTagChip(optionsRow, scope, dp, "Audio: $active") { RemoteDialogs.showTrackMenu(scope, store, s, "audio") }
        }
        if (s.subtitleTracks.isNotEmpty()) {
            val active = s.subtitleTracks.firstOrNull { it.selected }?.label ?: "Off"
            RemoteDialogs.addTagChip(optionsRow, scope, dp, "Subs: $active") { RemoteDialogs.showTrackMenu(scope, store, s, "subtitle") }
        }
        // The quality chip needs at least two video tracks, since one track leaves nothing to
        // choose.
        if (s.videoTracks.size > 1) {
            RemoteDialogs.addTagChip(optionsRow, scope, dp, "Quality") { RemoteDialogs.showTrackMenu(scope, store, s, "video") }
        }
        if (kind != "none") {
            RemoteDialogs.addTagChip(optionsRow, scope, dp, s.displayModeLabel.ifBlank { "Aspect" }) { RemoteDialogs.showAspectMenu(scope, store) }
            RemoteDialogs.addTagChip(optionsRow, scope, dp, "Delay ${s.audioDelayMs}ms") { RemoteDialogs.showDelayMenu(scope, store, s) }
        }
        if (kind in listOf("vod", "series", "addon", "server")) {
            RemoteDialogs.addTagChip(optionsRow, scope, dp, "${s.speed}x") { RemoteDialogs.showSpeedMenu(scope, store, s) }
        }
        if (s.hasNextEpisode) {
            RemoteDialogs.addTagChip(optionsRow, scope, dp, "Next Episode ▶") { RemoteDialogs.sendKey(scope, store, null, "next_episode") }
        }
    }
}
