/*
 * Runs one of several player callbacks on the activity, picked by the integer action code given at
 * construction, so a single class can back many lambdas. invoke casts its argument to the type
 * that code expects, and a mismatched type throws ClassCastException. Codes 3, 4 and 7 return a
 * Boolean, an Int and a Boolean; the others return Unit. Any code above 9 takes the speed branch.
 */
package app.player

import android.view.View
import app.cast.CastDevice
import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.ui.player.AddonPlayerActivity

/** Shared callback for [AddonPlayerActivity]; [action] selects which callback this instance performs. */
class AddonPlayerAction(val activity: AddonPlayerActivity, val action: Int) : Lambda<Any?>(1), Function1<Any?, Any?> {

    override fun invoke(value: Any?): Any? = when (action) {
        0 -> {
            val s = value as String
            // Playback is stopped before the message screen appears; a null player is skipped.
            activity.player?.stop()
            app.kotlin.SupportUtils.showMessageScreen(activity, s)
            Unit
        }
        1 -> {
            // The device is cast only as a type check; its arrival just refreshes cast state and
            // shows the controls with auto-hide cancelled.
            value as CastDevice
            activity.refreshCastState()
            activity.showOverlayControls()
            activity.cancelControlsHide()
            Unit
        }
        2 -> {
            AddonPlayerActivity.resumePlayback(activity, (value as Number).toLong())
            Unit
        }
        3 -> {
            val video = value as tv.mitalin.iptv.addon.MetaVideo
            val seasonNumber = video.season ?: 0
            // A missing season becomes 0 and episode falls back to number, then 0, so season 2
            // episode 5 gives the key "2_5", built the same way as in case 4.
            val episodeNumber = video.episode ?: video.number ?: 0
            val key = seasonNumber.toString() + "_" + episodeNumber
            activity.watchedEpisodes.contains(key)
        }
        4 -> {
            val video = value as tv.mitalin.iptv.addon.MetaVideo
            val seasonNumber = video.season ?: 0
            val episodeNumber = video.episode ?: video.number ?: 0
            val key = seasonNumber.toString() + "_" + episodeNumber
            // Episodes missing from the index map give 0.
            activity.episodeIndices.get(key) ?: 0
        }
        5 -> {
            val intValue = (value as Number).toInt()
            // Choosing the season already selected does nothing.
            if (intValue != activity.selectedSeason) {
                activity.selectedSeason = intValue
                activity.seasonAdapter.select(intValue)
                activity.showSeason(intValue)
            }
            Unit
        }
        6 -> {
            val video = value as tv.mitalin.iptv.addon.MetaVideo
            activity.playEpisode(video)
            Unit
        }
        7 -> {
            val intValue = (value as Number).toInt()
            var handled = false
            if (activity.seasonNumbers.size > 1) {
                val indexOf = activity.seasonNumbers.indexOf(activity.selectedSeason)
                // A selected season missing from the list is treated as index 0.
                val current = if (indexOf < 0) 0 else indexOf
                // With seasons [1,2,3] on season 3 and a step of +1, the clamped index stays 2, so
                // nothing changes, yet true is still returned.
                val newSeasonIndex = (intValue + current).coerceIn(0, activity.seasonNumbers.lastIndex)
                if (newSeasonIndex != current) {
                    val season = activity.seasonNumbers[newSeasonIndex]
                    activity.selectedSeason = season
                    activity.seasonAdapter.select(season)
                    activity.recyclerSeasons.scrollToPosition(newSeasonIndex)
                    activity.showSeason(season)
                    activity.recyclerEpisodes.post(PlayerActionRunnable(activity, 6))
                }
                // With one season or none, the step is reported as unhandled.
                handled = true
            }
            handled
        }
        8 -> {
            val longValue = (value as Number).toLong()
            activity.seekBy(longValue)
            activity.showOverlayControls()
            Unit
        }
        9 -> {
            val longValue = (value as Number).toLong()
            activity.seekBy(longValue)
            val overlay = activity.overlay
            // Unlike case 8, controls are not shown; the hide timer restarts only if the overlay
            // is already visible.
            if (overlay.getVisibility() == View.VISIBLE) {
                AddonPlayerActivity.scheduleControlsHide(activity)
            }
            Unit
        }
        else -> {
            val intValue = (value as Number).toInt()
            // The value indexes playbackSpeeds directly, so an out-of-range index throws.
            activity.setPlaybackSpeed(AddonPlayerActivity.playbackSpeeds[intValue], false, null)
            AddonPlayerActivity.scheduleControlsHide(activity)
            Unit
        }
    }
}
