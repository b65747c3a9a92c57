/*
 * Loads a live channel's current and next programme off the main thread, then writes them into the
 * player activity's title, poster, overlay and guide state. The result is dropped if the activity
 * is closing or has switched to another source in the meantime. A silent refresh always replaces
 * the shown programme. A non-silent one replaces it only when it is empty, the placeholder, the
 * channel name, has invalid times or has expired. The full description is applied only when the
 * shown times match the expected ones, and the playback job is restarted at the end.
 */
package app.player

import android.view.View
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.ui.player.PlayerActivity
import tv.mitalin.iptv.util.PlaybackState

internal class EpgRefreshJob(
    private val activity: PlayerActivity,
    private val channelId: Long,
    private val sourceIndex: Int,
    private val silent: Boolean,
    private val expectedStartUnix: Long,
    private val expectedEndUnix: Long,
    private val categoryKey: String,
    private val playlistId: Long,
) {
    /** Loads the channel and EPG data on the IO dispatcher, then applies them to the overlay. */
    suspend fun refresh() {
        val (ch, location, now, next, initialDesc) =
            withContext(Dispatchers.IO) {
                activity.resolveNowPlayingForLive(channelId, sourceIndex, null, 0L)
            }

        if (activity.isFinishing || activity.isDestroyed) return
        // Drops the result if the activity's playlistId no longer equals channelId or its streamId
        // differs from sourceIndex, so a load that finishes after a switch cannot overwrite the
        // newer source.
        if (activity.playlistId != channelId || activity.streamId != sourceIndex) return

        if (ch != null) {
            if (!ch.name.isBlank()) activity.channelName = ch.name
            activity.updateChannelTitle(ch.num, activity.channelName)
            if (activity.categoryName.isBlank() && !ch.categoryId.isBlank()) {
                activity.categoryName = ch.categoryId
            }

            // Set only when this refresh builds a new guide category id, so the pending callback
            // runs once the current channel is stored.
            var shouldReloadGuideChannels = false
            // An empty activity guide id takes the shared one. An id is built from the channel's
            // playlist and category only when both are empty.
            if (activity.guideCategoryId.isBlank() &&
                !PlaybackState.guideCategoryId.isNullOrBlank()
            ) {
                activity.guideCategoryId = PlaybackState.guideCategoryId ?: ""
                activity.loadChannelDetails(ch)
            } else if (activity.guideCategoryId.isBlank() &&
                PlaybackState.guideCategoryId.isNullOrBlank() &&
                ch.playlistId > 0 &&
                !ch.categoryId.isBlank()
            ) {
                // For playlistId 7 and categoryId "12" this gives "PL_CAT_7_12", and the active
                // guide group is reset to null.
                val gid = "PL_CAT_${ch.playlistId}_${ch.categoryId}"
                PlaybackState.guideCategoryId = gid
                activity.guideCategoryId = gid
                PlaybackState.activeGuideGroup = null
                activity.loadChannelDetails(ch)
                shouldReloadGuideChannels = true
            }

            activity.channelLogoUrl2 = ch.preferredLogoUrl
            val logo = ChannelHelper.resolveChannelLogo(activity, ch)
            val subtitle = location
            // The poster is redrawn only when the resolved logo differs from the one already
            // stored.
            if (logo != activity.channelLogoUrl) {
                activity.channelLogoUrl = logo
                activity.updatePoster(logo, subtitle)
            }
            PlaybackState.currentChannel = ch
            // Runs after PlaybackState.currentChannel has been set to this channel.
            if (shouldReloadGuideChannels) PlaybackState.runPendingCallback()
        }

        // Show the resolved location unless a non-silent refresh finds one already shown.
        val tvChannelsLocation = activity.findViewById<TextView?>(R.id.overlayLocation)
        if (!location.isBlank() && (silent || tvChannelsLocation?.text.isNullOrBlank())) {
            tvChannelsLocation?.text = location
        }
        val currentProgramView = activity.findViewById<TextView?>(R.id.epgOverlayCurrentProgram)
        val cur =
            currentProgramView
                ?.text
                ?.toString()
                ?.trim()
                .orEmpty()
        val isFallbackTitle = cur == "No information"
        val isChannelNameTitle = cur == activity.channelName
        val elapsedUnix = System.currentTimeMillis() / 1000L
        // With programmeEndUnix 1000 and a clock of 1000 seconds, the shown programme counts as
        // expired. An end of 0 never does.
        val isStale = activity.programmeEndUnix > 0 && elapsedUnix >= activity.programmeEndUnix
        // True when the current programme shown has to be replaced.
        val shouldSkipEpgOverwrite =
            silent || cur.isEmpty() || isFallbackTitle || isChannelNameTitle || activity.programmeEndUnix <= activity.programmeStartUnix || isStale
        if (shouldSkipEpgOverwrite) {
            if (now != null) {
                // Resets the buffered start position before the new programme's times are applied.
                activity.bufferStartMs = 0L
                currentProgramView?.text = now.title.ifEmpty { "No information" }
                activity.programmeStartUnix = now.startUnix
                activity.programmeEndUnix = now.endUnix
                activity.updateTimeRange(activity.programmeStartUnix, activity.programmeEndUnix)

                activity.scheduleHide()

                val overlayDesc = activity.findViewById<TextView?>(R.id.overlayDescription)
                val desc =
                    now.description
                        ?.let { it.trim() }
                        .orEmpty()
                if (desc.isNotEmpty()) {
                    overlayDesc?.text = desc
                    overlayDesc?.visibility = View.VISIBLE
                } else {
                    overlayDesc?.visibility = View.GONE
                }
            } else {
                // No current programme - show "No information" so the bar is not empty.
                currentProgramView?.text = "No information"
                // Zeroed times also make the next non-silent refresh treat the entry as
                // replaceable, because end is then not greater than start.
                activity.programmeStartUnix = 0L
                activity.programmeEndUnix = 0L
                activity.updateTimeRange(0L, 0L)
                activity.findViewById<TextView?>(R.id.overlayTime)?.text = ""
                activity.findViewById<ProgressBar?>(R.id.overlayProgress)?.progress = 0
                activity.findViewById<SeekBar?>(R.id.overlaySeek)?.progress = 0
                activity.findViewById<TextView?>(R.id.overlayDescription)?.visibility = View.GONE
            }
        }
        // The next-programme line is refreshed when the current one was replaced, the refresh is
        // silent, or the publisher view is empty. A missing next programme clears the line with an
        // empty title and zero times.
        if (shouldSkipEpgOverwrite || silent || activity.findViewById<TextView?>(R.id.overlayPublisher)?.text.isNullOrBlank()) {
            if (next != null) {
                activity.showNextProgramme(
                    next.title,
                    next.startUnix,
                    next.endUnix,
                )
            } else {
                activity.showNextProgramme(
                    "",
                    0L,
                    0L,
                )
            }
        }
        // Apply the full description only while the shown programme times are the expected ones.
        if (!initialDesc.isNullOrBlank() &&
            expectedStartUnix == activity.programmeStartUnix &&
            expectedEndUnix == activity.programmeEndUnix
        ) {
            activity.findViewById<TextView?>(R.id.overlayDescription)?.let { tv ->
                tv.text = initialDesc
                tv.visibility = View.VISIBLE
            }
        }
        // Reached on every path past the early returns, even when no channel was resolved.
        activity.restartPlaybackJob()
    }
}
