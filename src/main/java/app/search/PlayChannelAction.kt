/*
 * Plays a channel picked in search by resolving its playback details and starting the player
 * activity. run suspends on SearchActivity.resolvePlaybackInfo and then stops if the activity
 * finished meanwhile or no stream URL came back. Otherwise it records history and sets the shared
 * PlaybackState fields before it builds the player intent.
 */
package app.search

import android.content.Intent
import android.widget.Toast
import app.kotlin.AppHelpers
import java.util.HashMap
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.HistoryWriter
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.search.SearchActivity
import tv.mitalin.iptv.util.PlaybackState

internal class PlayChannelAction(
    private val activity: SearchActivity,
    private val channel: Channel,
) {
    suspend fun run() {
        val resolvedInfo = SearchActivity.resolvePlaybackInfo(activity, channel)
        // Resolution suspends, and the activity may finish in the meantime.
        if (activity.isFinishing || activity.isDestroyed) return
        // A blank URL shows a toast and returns before history or PlaybackState are touched.
        if (resolvedInfo.streamUrl.isBlank()) {
            Toast.makeText(activity, "Stream URL unavailable for ${resolvedInfo.channel.name}", Toast.LENGTH_SHORT).show()
            return
        }
        // The resolved channel is used from here on, not the one passed in.
        val playbackChannel = resolvedInfo.channel
        HistoryWriter.recordChannel(activity, playbackChannel)
        // These globals are set before startActivity, so they are already in place when the player
        // starts.
        PlaybackState.currentChannel = playbackChannel
        PlaybackState.currentSource = resolvedInfo.categoryLabel
        PlaybackState.isReleasing = false
        val intent = AppHelpers.createPlayerIntent(activity).apply {
            putExtra("extra_stream_id", playbackChannel.streamId)
            putExtra("extra_channel_name", playbackChannel.name)
            putExtra("extra_stream_url", resolvedInfo.streamUrl)
            putExtra("extra_channel_logo_url", ChannelHelper.resolveLogoUrl(activity, playbackChannel))
            putExtra("extra_category_name", resolvedInfo.categoryLabel)
            putExtra("extra_playlist_id", playbackChannel.playlistId)
            putExtra("extra_user_agent", resolvedInfo.userAgent)
            // Headers are added only when present, and they are copied into a HashMap so the map
            // can go in as a Serializable extra.
            if (resolvedInfo.requestHeaders.isNotEmpty()) {
                putExtra("extra_request_headers", HashMap(resolvedInfo.requestHeaders))
            }
            resolvedInfo.portalStreamUrl?.let {
                putExtra("extra_provider_stream_url", it)
            }
            putExtra("extra_use_shared_player", true)

            putExtra("extra_launched_from_search", true)
            val nowProgramme = resolvedInfo.nowProg
            // With no current programme, the extras fall back to empty strings and 0L times.
            putExtra("extra_programme_title", nowProgramme?.title ?: "")
            putExtra("extra_programme_description", nowProgramme?.description ?: "")
            putExtra("extra_programme_start_unix", nowProgramme?.startUnix ?: 0L)
            putExtra("extra_programme_end_unix", nowProgramme?.endUnix ?: 0L)

            val nextProgramme = resolvedInfo.nextProg
            putExtra("extra_next_programme_title", nextProgramme?.title ?: "")
            putExtra("extra_next_programme_start_unix", nextProgramme?.startUnix ?: 0L)
            putExtra("extra_next_programme_end_unix", nextProgramme?.endUnix ?: 0L)

            // Animation is suppressed here and again by overridePendingTransition(0, 0) after
            // launch.
            addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        }
        activity.startActivity(intent)
        activity.overridePendingTransition(0, 0)
    }
}
