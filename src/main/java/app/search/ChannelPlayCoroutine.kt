/*
 * Starts live playback of a channel picked in SearchActivity, with the player shared through
 * PlaybackState. It resolves the stream details and stops early if the URL is blank, the activity
 * is closing, or the activity's current channel no longer has the same playlist and stream id. It
 * then records history and copies the channel, category and programmes into both the activity and
 * PlaybackState. The existing player is kept, retuned or replaced depending on what PlaybackState
 * stored on the last start, and then the player view is attached and the controls are refreshed.
 */
package app.search

import android.view.View
import android.widget.Toast
import androidx.media3.common.MediaItem
import java.lang.ref.WeakReference
import tv.mitalin.iptv.data.HistoryWriter
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.search.SearchActivity
import tv.mitalin.iptv.util.DisplayHelper
import tv.mitalin.iptv.util.PlaybackRecoveryController
import tv.mitalin.iptv.util.PlaybackState
import tv.mitalin.iptv.util.PlayerFactory

suspend fun ChannelPlayCoroutine(activity: SearchActivity, channel: Channel): Any {
    val pbInfo = SearchActivity.resolvePlaybackInfo(activity, channel)
    val ch = pbInfo.channel
    val url = pbInfo.streamUrl
    val regUserAgent = pbInfo.userAgent
    val headers = pbInfo.requestHeaders
    // An empty header map becomes null, so an empty map and no headers compare equal in the reuse
    // checks below.
    val headersNz = headers.takeIf { it.isNotEmpty() }
    if (url.isBlank()) {
        // 0 is Toast.LENGTH_SHORT.
        Toast.makeText(activity, "Stream URL unavailable for " + ch.name, 0).show()
        return Unit
    }

    val catName = pbInfo.categoryLabel
    val epgProgram = pbInfo.nowProg
    val nextEpgProgram = pbInfo.nextProg
    val changedNow = !activity.isFinishing() && !activity.isDestroyed()
    if (!changedNow) {
        return Unit
    }
    // Only continue if the resolved channel is still the one selected in the activity
    if (activity.currentChannel == null) {
        return Unit
    }
    val otherNow = activity.currentChannel
    val samePlaylist = otherNow != null && otherNow.playlistId == ch.playlistId
    if (!samePlaylist) {
        return Unit
    }
    val otherStream = activity.currentChannel
    val sameStream = otherStream != null && otherStream.streamId == ch.streamId
    if (!sameStream) {
        return Unit
    }
    HistoryWriter.recordChannel(activity, ch)
    activity.currentChannel = ch
    activity.currentCategoryName = catName
    activity.currentProgramme = epgProgram
    activity.nextProgramme = nextEpgProgram
    PlaybackState.currentChannel = ch
    PlaybackState.currentSource = catName
    PlaybackState.isReleasing = false
    val playerTitleView = activity.nowPlayingTitle
    if (playerTitleView != null) {
        val stripped = DisplayHelper.stripAffixes(
            emptyList(), emptyList(), ch.name
        )
        playerTitleView.setText(stripped)
    }
    // The subtitle is the first non-blank of the programme title, the category label and the
    // source label, or else "Live TV". For example, with no EPG and the category "News" it shows
    // "News".
    val categoryText = epgProgram?.title?.takeIf { !it.isBlank() }
        ?: catName.takeIf { !it.isBlank() }
        ?: ch.sourceLabel.takeIf { !it.isBlank() } ?: "Live TV"
    val playerSubtitleView = activity.nowPlayingSubtitle
    playerSubtitleView?.setText(categoryText)
    val subtitleContainer = activity.nowPlayingSubtitle
    subtitleContainer?.visibility = if (categoryText.isBlank()) View.GONE else 0

    // The first branch matches when lastPositionMs and lastErrorCode hold this channel's
    // playlistId and streamId, no mediaSessionHolder is set and the stored URL equals the new one.
    val existingPlayer = PlaybackState.player
    val player = if (existingPlayer != null && PlaybackState.lastPositionMs == ch.playlistId
        && PlaybackState.lastErrorCode == ch.streamId && PlaybackState.mediaSessionHolder == null
        && PlaybackState.streamUrl == url
    ) {
        // Same stream already loaded: keep the running player
        PlaybackState.setPlaybackTag(pbInfo.portalStreamUrl)
        existingPlayer
    } else if (existingPlayer != null && PlaybackState.mediaSessionHolder == null
        && PlaybackState.subtitleLanguage == regUserAgent
        && PlaybackState.trackSelections == headersNz
    ) {
        PlaybackState.lastPositionMs = ch.playlistId
        PlaybackState.lastErrorCode = ch.streamId
        PlaybackState.currentChannel = ch
        PlaybackState.currentSource = catName
        PlaybackState.setPlaybackTag(pbInfo.portalStreamUrl)
        PlaybackState.playerListener?.onUserTuned()
        PlaybackState.streamTitle = null
        PlaybackState.streamUrl = url
        PlaybackState.mediaSessionHolder = null
        existingPlayer.setMediaItem(MediaItem.fromUri(url))
        existingPlayer.prepare()
        existingPlayer.setPlayWhenReady(true)
        existingPlayer
    } else {
        // Anything else, including having no player at all, releases the old state and builds a
        // player with this user agent and headers. It also stores the comparison fields for the
        // next call.
        PlaybackState.release(false)
        val newPlayer = PlayerFactory.createPlayer(
            activity, regUserAgent, false, headersNz, null, false, null, null, true, false, 0.0f
        )
        PlaybackState.player = newPlayer
        PlaybackState.playerListener = PlaybackRecoveryController(newPlayer)
        PlaybackState.lastPositionMs = ch.playlistId
        PlaybackState.lastErrorCode = ch.streamId
        PlaybackState.currentChannel = ch
        PlaybackState.currentSource = catName
        PlaybackState.streamUrl = url
        PlaybackState.subtitleLanguage = regUserAgent
        PlaybackState.trackSelections = headersNz
        PlaybackState.setPlaybackTag(pbInfo.portalStreamUrl)
        PlaybackState.mediaSessionHolder = null
        newPlayer.setMediaItem(MediaItem.fromUri(url))
        newPlayer.prepare()
        newPlayer.setPlayWhenReady(true)
        newPlayer
    }

    // Pending retry and recovery callbacks are cleared, and authCheck becomes HAS_URL, which
    // reports whether a non-blank stream URL is stored.
    val plistenerLambda = PlaybackState.playerListener
    if (plistenerLambda != null) {
        val lambda = PlayerStateLambda.HAS_URL
        plistenerLambda.pendingRetryCallback = null
        plistenerLambda.setRecoveryCallback(null)
        plistenerLambda.authCheck = lambda
    }
    val playerView = activity.playerView
    // The view is attached only while the activity has no pending playback, and the layout
    // callback runs first.
    if (playerView != null && !activity.pendingPlayback) {
        playerView.setResizeMode(0)
        PlaybackState.textureViewRef = WeakReference(playerView)
        val container = activity.playerContainer
        container?.visibility = 0
        playerView.visibility = 0
        val llayoutChanged = activity.onLayoutChanged
        llayoutChanged?.invoke()
        val storedView = PlaybackState.getPlayerView()
        PlaybackState.attachPlayerView(player, playerView, storedView, false)
    }

    // play() is called only when playback is wanted but not yet running.
    if (!player.isPlaying() && player.getPlayWhenReady()) {
        player.play()
    }
    val playPauseButton = activity.playPauseButton
    if (playPauseButton != null) {
        val btnRes = if (player.getPlayWhenReady()) 2131231073 else 2131231075
        playPauseButton.setImageResource(btnRes)
    }
    val adapter = activity.channelAdapter
    // All rows are rebound after currentChannel changed.
    adapter?.notifyDataSetChanged()
    return Unit
}
