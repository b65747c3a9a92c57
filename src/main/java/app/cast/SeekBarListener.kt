/*
 * Routes seek-bar events from four different hosts through one listener, selected by mode: 0 sets
 * cast volume through CastDiscoveryManager, 1 drives the live TV preview timeline on
 * LiveTvController, 2 AddonPlayerActivity, and any other value PlayerActivity. host is cast to the
 * type its mode expects, so a mismatched pair throws ClassCastException on the first event that
 * reaches that cast. In the player modes, onStartTrackingTouch marks a drag in progress and stops
 * the controls from hiding, onProgressChanged refreshes time labels, and onStopTrackingTouch
 * clears the marks and performs the seek.
 */
package app.cast

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.common.C
import app.home.channels.LiveTvController
import tv.mitalin.iptv.R
import tv.mitalin.iptv.ui.player.AddonPlayerActivity
import tv.mitalin.iptv.ui.player.PlayerActivity

class SeekBarListener(private val mode: Int, private val host: Any) : SeekBar.OnSeekBarChangeListener
{
    override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean)
    {
        when (mode)
        {
            0 -> {}
            1 ->
            {
                // Programmatic progress writes, including the clamp write below, arrive with
                // fromUser false and return here, so only user drags reach the preview.
                if (!fromUser) return
                val c     = host as LiveTvController
                // Without preview state there is nothing to scrub, so the event is ignored.
                val state = c.previewProgress ?: return
                val requested = progress.toLong()
                // Example: a drag to 5000 on a 4000 ms programme clamps to 4000, and the bar is
                // moved back to match.
                val clamped = requested.coerceIn(0L, state.durationMs)
                if (clamped != requested) bar?.progress = clamped.toInt()
                c.updateTimestamp(clamped, state.windowMs)
                // Only report live while no drag is in progress.
                if (c.previewProgramme == null) c.onAction(state.programme, clamped)
            }
            2 ->
            {
                if (!fromUser) return
                val a = host as AddonPlayerActivity
                a.updateProgressViews()
                AddonPlayerActivity.scheduleControlsHide(a)
            }
            else ->
            {
                if (!fromUser || bar == null) return
                val a = host as PlayerActivity
                val dur = a.getDurationSec()
                // The max is floored at 1 so a zero max cannot divide by zero. Example: 3600 s
                // duration, max 1000, progress 250 gives 900 s.
                val range = bar.max.toLong().coerceAtLeast(1L)
                val seekSec = dur * progress / range
                val clamped = seekSec.coerceIn(0L, dur)
                // Both labels show the same "position / total" text; the player itself is not
                // moved until the drag ends.
                val formatted = "${PlayerActivity.formatDuration(clamped)} / ${PlayerActivity.formatDuration(dur)}"
                a.findViewById<TextView?>(R.id.text_time_duration)?.text = formatted
                a.findViewById<TextView?>(R.id.text_seek_preview)?.let { label ->
                    label.text = formatted
                    val uiMode = a.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                    if (uiMode == null || uiMode.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION)
                    {
                        val pm = a.packageManager
                        // The preview label is shown on touch devices only.
                        if (!pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) &&
                            !pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION))
                            label.visibility = View.VISIBLE
                    }
                }
                if (a.playerView.isControllerFullyVisible) a.playerView.showController()
            }
        }
    }

    override fun onStartTrackingTouch(bar: SeekBar?)
    {
        when (mode)
        {
            0 -> {}
            // Remembers the programme the drag started on; a non-null value also suppresses the
            // live reporting in onProgressChanged.
            1 ->
            {
                (host as LiveTvController).also { it.previewProgramme = it.previewProgress?.programme }
            }
            2 ->
            {
                val a = host as AddonPlayerActivity
                // finishHandled stays true until onStopTrackingTouch clears it.
                a.finishHandled = true
                a.cancelControlsHide()
            }
            else ->
            {
                val a = host as PlayerActivity
                a.isLive2 = true
                // A timeout of 0 keeps the PlayerView controller from auto-hiding during the drag;
                // onStopTrackingTouch restores the configured value.
                a.playerView.controllerShowTimeoutMs = 0
            }
        }
    }

    override fun onStopTrackingTouch(bar: SeekBar?)
    {
        when (mode)
        {
            0 ->
            {
                // Progress is read as a percentage, so 40 becomes volume 0.4f; volume changes only
                // on release, not while dragging.
                if (bar != null) (host as CastDiscoveryManager)
                    .setVolume(bar.progress / 100f)
            }
            1 ->
            {
                val c     = host as LiveTvController
                val saved = c.previewProgramme
                // Cleared before the checks so later progress events report live again, whatever
                // happens below.
                c.previewProgramme = null
                val state = c.previewProgress
                // The drop is applied only if the preview still shows the programme the drag began
                // on; otherwise it is discarded.
                if (state != null && state.programme == saved)
                    c.onAction(state.programme, bar!!.progress.toLong().coerceIn(0L, state.durationMs))
            }
            2 ->
            {
                val a       = host as AddonPlayerActivity
                val cast    = CastDiscoveryManager.getInstance(a)
                // Television UI mode or a leanback or television feature counts as TV, and on TV
                // the local player is seeked even when a cast session is active.
                val tvMode  = (a.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)
                    ?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                    a.packageManager.run {
                        hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                            hasSystemFeature(PackageManager.FEATURE_TELEVISION)
                    }
                if (!tvMode && cast.hasActiveSession)
                {
                    // The cast duration is preferred when positive, else knownDurationMs; with
                    // neither, no seek is made but the flag is still cleared and hiding
                    // rescheduled.
                    val dur = cast.playbackState.durationMs
                        .takeIf { it > 0 } ?: (host as AddonPlayerActivity).knownDurationMs
                    if (dur > 0 && bar != null)
                        // Computed in Double so the fraction is not truncated: progress 300 of max
                        // 1000 on 60000 ms seeks to 18000 ms.
                        cast.seek(
                            (bar.progress.toDouble() / bar.max.coerceAtLeast(1) * dur).toLong()
                                .coerceIn(0L, dur)
                        )
                    (host as AddonPlayerActivity).finishHandled = false
                    AddonPlayerActivity.scheduleControlsHide(host as AddonPlayerActivity)
                }
                else
                {
                    val player = (host as AddonPlayerActivity).player
                    if (player != null)
                    {
                        val dur = player.duration
                        if (dur > 0 && bar != null)
                            // bar.progress times dur is a Long product taken before dividing, e.g.
                            // 300 * 60000 / 1000 = 18000 ms.
                            player.seekTo(
                                (bar.progress * dur / bar.max.coerceAtLeast(1)).coerceIn(0L, dur)
                            )
                        (host as AddonPlayerActivity).finishHandled = false
                        (host as AddonPlayerActivity).updateProgressViews()
                        AddonPlayerActivity.scheduleControlsHide(host as AddonPlayerActivity)
                    }
                }
            }
            else ->
            {
                val a = host as PlayerActivity
                a.isLive2 = false
                a.playerView.controllerShowTimeoutMs = a.settings.getPanelsTimeoutMs()
                a.playerView.showController()
                // Releasing at the very end of an archive opened from live jumps to the current
                // wall-clock time instead of a computed position.
                if (a.archiveFromLive && bar != null && bar.progress == bar.max)
                {
                    a.seekArchiveToEpochMs(System.currentTimeMillis())
                }
                else
                {
                    val progMs = (bar?.progress ?: 0).toLong()
                    // Without a bar, progress 0 over 1000 seeks to the start of the timeline.
                    val max    = (if (bar != null) bar.max else 1000).toLong().coerceAtLeast(1L)
                    val progStart = a.programmeStartUnix
                    val progEnd   = a.programmeEndUnix
                    when
                    {
                        // A valid programme window in Unix seconds maps the bar linearly across
                        // it. Example: start 1000, end 4600, progress 500 of 1000 gives 1800000 ms
                        // into it, so the target is 2800000 epoch ms.
                        progEnd > progStart ->
                        {
                            val targetMs = (progEnd - progStart) * 1000L * progMs / max
                            val target   = progStart * 1000L + targetMs
                            if (a.isLive || a.archiveFromLive) a.seekArchiveToEpochMs(target)
                            else if (a.isTimeshift)
                            {
                                // Timeshift seeks take an offset from the current programme's
                                // start, or progStart, rather than an absolute epoch; with none of
                                // live, archiveFromLive or timeshift set, no seek is made.
                                val rel = target - (a.currentProgramme?.startUnix ?: progStart) * 1000L
                                a.seekToEpochMs(rel)
                            }
                        }
                        else ->
                        {
                            // Content timeline: absolute seek.
                            val durRel = a.durationMs2
                            when
                            {
                                // Timeshift with a positive durationMs2 scales the bar across it;
                                // otherwise the player's own duration is used, skipping
                                // non-positive or unset values.
                                a.isTimeshift && durRel > 0L -> a.seekToEpochMs(durRel * progMs / max)
                                else                         ->
                                {
                                    val d = a.player?.duration ?: 0L
                                    if (d > 0 && d != C.TIME_UNSET) a.player?.seekTo(d * progMs / max)
                                }
                            }
                        }
                    }
                    // Labels are refreshed on every path except the jump to now, even when no seek
                    // was issued.
                    a.updateTimeLabels()
                }
            }
        }
    }
}
