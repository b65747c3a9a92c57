/*
 * Starts playback of a guide channel in PlayerActivity using the process-wide PlaybackState
 * player. The user agent lookup and the source, current and next programme lookup run on the IO
 * dispatcher before history is written. The player is rebuilt only when the shared state does not
 * already hold this channel. Everything PlayerActivity needs, including the programme times, goes
 * into intent extras, with extra_use_shared_player set to true.
 */
package app.epg2

import androidx.media3.common.MediaItem
import app.kotlin.AppHelpers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.HistoryWriter
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.epg.EpgGuideActivity
import tv.mitalin.iptv.ui.player.PlayerActivity
import tv.mitalin.iptv.util.PlaybackRecoveryController
import tv.mitalin.iptv.util.PlaybackState
import tv.mitalin.iptv.util.PlayerFactory

/**
 * Resolves the user agent and programme details for [channel], records it in
 * history, loads it into the shared player if it is not already playing there,
 * and starts PlayerActivity.
 */
class ProgrammePlaybackLauncher(
    private val activity: EpgGuideActivity,
    private val channel: Channel,
    private val programme: EpgTimelineProgramme?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val userAgent = withContext(Dispatchers.IO) { FetchUserAgentContinuation(activity, channel, null).invokeSuspend(Unit) as String }
        // The triple holds the source, which is used as the category name extra, and the current
        // and next programmes, either of which may be null.
        val (source, current, next) = withContext(Dispatchers.IO) { ProgrammeLookupCoroutine(activity, channel).invoke(this) }
        HistoryWriter.recordChannel(activity, channel)
        // The existing player is kept only when it exists, lastPositionMs equals
        // channel.playlistId, lastErrorCode equals channel.streamId and mediaSessionHolder is
        // null.
        if (PlaybackState.player == null ||
            PlaybackState.lastPositionMs != channel.playlistId ||
            PlaybackState.lastErrorCode != channel.streamId ||
            PlaybackState.mediaSessionHolder != null
        ) {
            // With a blank stream URL, no player is built and the old one is left in place, but
            // PlayerActivity is still started.
            if (!channel.streamUrl.isBlank()) {
                // The previous shared player is released first, so only the new one stays
                // referenced from PlaybackState.
                PlaybackState.release(false)
                val player = PlayerFactory.createPlayer(activity, userAgent, false, null, null, false, null, null, true, false, 0f)
                PlaybackState.player = player
                PlaybackState.playerListener = PlaybackRecoveryController(player)
                PlaybackState.lastPositionMs = channel.playlistId
                PlaybackState.lastErrorCode = channel.streamId
                PlaybackState.currentChannel = channel
                PlaybackState.currentSource = source
                PlaybackState.isReleasing = false
                PlaybackState.streamUrl = channel.streamUrl
                PlaybackState.streamTitle = null
                PlaybackState.subtitleLanguage = userAgent
                PlaybackState.mediaSessionHolder = null
                player.setMediaItem(MediaItem.fromUri(channel.streamUrl))
                player.prepare()
                player.playWhenReady = true
            }
        }
        // Each field prefers the looked-up current programme, then the passed programme, then an
        // empty title or 0. For example, with no current programme and a passed one titled News,
        // the title is News.
        val resolvedTitle = current?.title ?: programme?.title ?: ""
        val resolvedStart = current?.startUnix ?: programme?.startUnix ?: 0L
        val resolvedEnd = current?.endUnix ?: programme?.endUnix ?: 0L
        PlayerActivity.ASPECT_RATIO_OPTIONS
        val intent = AppHelpers.createPlayerIntent(activity).apply {
            putExtra("extra_stream_url", channel.streamUrl)
            putExtra("extra_channel_name", channel.name)
            putExtra("extra_channel_logo_url", ChannelHelper.channelLogoUrl(activity, channel))
            putExtra("extra_category_name", source ?: "")
            putExtra("extra_stream_id", channel.streamId)
            putExtra("extra_playlist_id", channel.playlistId)
            putExtra("extra_user_agent", userAgent)
            putExtra("extra_use_shared_player", true)
            putExtra("extra_programme_title", resolvedTitle)
            putExtra("extra_programme_description", current?.description ?: "")
            putExtra("extra_programme_start_unix", resolvedStart)
            putExtra("extra_programme_end_unix", resolvedEnd)
            putExtra("extra_next_programme_title", next?.title ?: "")
            putExtra("extra_next_programme_start_unix", next?.startUnix ?: 0L)
            putExtra("extra_next_programme_end_unix", next?.endUnix ?: 0L)
        }
        activity.startActivity(intent)
    }
}
