/*
 * Reacts to ExoPlayer events for the player activity, reading and writing flags that live only on
 * that activity. A ready state selects subtitles for live or timeshift playback and, on a TV, puts
 * focus back on a remembered view or on the next button. An ended timeshift stream that stopped
 * short of its programme gets its window extended and restarted through a coroutine. Otherwise the
 * end is handed to archive handling or to auto-play of the next episode. Errors first try a user
 * agent swap, then a fallback from the focus router, then an untried backup host, and only then
 * show a message.
 */
package app.player

import android.app.UiModeManager
import android.content.res.Configuration
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import app.compat.StreamHelper
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonPlaybackStore
import tv.mitalin.iptv.data.Candidate
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.player.PlayerActivity
import tv.mitalin.iptv.util.DisplayHelper
import tv.mitalin.iptv.util.ItemNavigator
import tv.mitalin.iptv.util.PeriodWrappingMediaSource
import tv.mitalin.iptv.util.PlaybackErrorUtils
import tv.mitalin.iptv.util.PlaybackState
import tv.mitalin.iptv.util.PlayerFactory
import java.util.Locale

class PlayerEventListener(val activity: PlayerActivity) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        val list =
            PlayerActivity.ASPECT_RATIO_OPTIONS
        val host = activity
        host.updatePlayPauseIcon()
        // Once non-live playback actually runs, the current overlay adapter is remembered with the
        // focus router and the status overlay text is cleared.
        if (isPlaying && !host.isLive) {
            val fallback =
                host.overlayAdapter
            host.focusRouter.rememberCandidate(fallback)
            val indicators = PlaybackErrorUtils.loadingIndicators
            val view: TextView = host.playbackStatus
            PlaybackErrorUtils.setOverlayMessage(view, null)
            return
        }
    }

    override fun onPlayWhenReadyChanged(
        playWhenReady: Boolean,
        reason: Int
    ) {
        val host = activity
        // For live playback the change reason is stored on the activity before the play or pause
        // icon is refreshed.
        if (host.isLive) {
            host.displayMode2 = reason
            SystemClock.elapsedRealtime()
        }
        host.updatePlayPauseIcon()
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        val list =
            PlayerActivity.ASPECT_RATIO_OPTIONS
        val host = activity
        host.updatePlayPauseIcon()
        if (playbackState == Player.STATE_READY) {
            val exoPlayer = host.player
            if (exoPlayer != null && (host.isLive || host.isTimeshift)) {
                host.selectSubtitleTrack(exoPlayer)
            }
            val idleJob = host.idleTimeoutJob
            // pending is 1 while an idle timeout job runs or while an EPG seek or a saved position
            // still waits. The focus id and the next programme flag are then kept, so a later
            // ready state can restore focus again.
            val pending =
                if (idleJob != null && idleJob.isActive || host.pendingEpgSeekMs != null || host.lastPositionMs2 != null) 1 else 0
            val focusId = host.focusViewId
            // A saved focus view id takes priority over the next programme flag, and -1 means
            // there is nothing to restore.
            if (focusId != -1) {
                if (pending == 0) {
                    host.focusViewId = -1
                }
                val systemService = host.getSystemService("uimode")
                val manager =
                    systemService as? UiModeManager
                // Leanback or television features
                // also count as a TV, so focus is restored only there.
                if (manager != null && manager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION || host.packageManager.let { packageManager ->
                        packageManager.hasSystemFeature("android.software.leanback") ||
                                packageManager.hasSystemFeature("android.hardware.type.television")
                    }
                ) {
                    // On a TV the controls are shown, and setControlsShown(false) runs only when
                    // shouldShowTransportControls holds, before focus moves.
                    host.showControlsIfTelevision()
                    if (host.shouldShowTransportControls()) {
                        host.setControlsShown(false)
                    }
                    val view: View? = host.findViewById<View>(focusId)
                    view?.requestFocus()
                }
                if (pending == 0) {
                    host.hasNextProgramme = false
                }
            } else if (host.hasNextProgramme) {
                val systemService = host.getSystemService("uimode")
                val manager =
                    systemService as? UiModeManager
                if (manager != null && manager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION || host.packageManager.let { packageManager ->
                        packageManager.hasSystemFeature("android.software.leanback") ||
                                packageManager.hasSystemFeature("android.hardware.type.television")
                    }
                ) {
                    host.showControlsIfTelevision()
                    if (host.shouldShowTransportControls()) {
                        host.setControlsShown(false)
                    }
                    // Without a saved view, the next button takes focus.
                    val view: View? = host.findViewById<View>(R.id.player_button_next)
                    view?.requestFocus()
                }
                if (pending == 0) {
                    host.hasNextProgramme = false
                }
            }
        }
        if (playbackState == Player.STATE_ENDED) {
            // On a timeshift end, at least 3 s must have played past the archive start. Play time
            // must also be more than 8 s behind the wall clock, and the archive must come from
            // live, have no known programme end, or sit more than 5 s before that end.
            if (host.isTimeshift) {
                val exoPlayer: ExoPlayer? = host.player
                if (exoPlayer != null) {
                    val watched = exoPlayer.currentPosition - host.archiveStartMs
                    val watchedClamped = if (watched < 0L) 0L else watched
                    if (watchedClamped >= 3000L) {
                        val playbackTimeMs = host.getPlaybackTimeMs()
                        val endUnix = host.programmeEndUnix
                        if (playbackTimeMs < System.currentTimeMillis() - 8000L && (host.archiveFromLive || endUnix <= 0L || playbackTimeMs < endUnix * 1000L - 5000L)) {
                            // A missing player, programme or channel returns here and also skips
                            // the archive and auto-play handling below.
                            val currentPlayer: ExoPlayer = host.player ?: return
                            val current: EpgTimelineProgramme = host.currentProgramme ?: return
                            val channel: Channel = host.currentChannel ?: return
                            val nowUnix = System.currentTimeMillis() / 1000L
                            val positionMs = host.getPlaybackTimeMs()
                            // Example: start 1000, end 4000, now 5000 gives newEnd 5000 and a
                            // duration of 4,000,000 ms. A play time of 4,200,000 ms gives offset
                            // 3,200,000, inside 0..3,999,000, so seekMs is 3,200,000 and seekUnix
                            // 4200.
                            val newEnd = maxOf(current.endUnix, nowUnix)
                            val programme = current.copy(endUnix = newEnd)
                            host.currentProgramme = programme
                            val spanSec = newEnd - programme.startUnix
                            // A span under 1 s is clamped to 1 s, so the duration is never zero or
                            // negative.
                            host.durationMs2 = (if (spanSec < 1L) 1L else spanSec) * 1000L
                            val offsetMs = positionMs - programme.startUnix * 1000L
                            val maxOffsetMs = host.durationMs2 - 1000L
                            val seekMs = offsetMs.coerceIn(0L, if (maxOffsetMs < 0L) 0L else maxOffsetMs)
                            val startUnix = programme.startUnix
                            val seekUnix = seekMs / 1000L + startUnix
                            // The range handed to the updater reaches at least one hour past now.
                            val rangeEnd = maxOf(newEnd, maxOf(host.programmeEndUnix, nowUnix + 3600L))
                            val previousJob = host.idleTimeoutJob
                            // Only one timeline update runs at a time; the new job is kept in
                            // idleTimeoutJob, which also makes the ready handler treat focus as
                            // pending.
                            previousJob?.cancel(null)
                            host.idleTimeoutJob =
                                host.lifecycleScope.launch(
                                    block = ProgrammeTimelineUpdater(
                                        host,
                                        channel,
                                        programme,
                                        seekUnix,
                                        rangeEnd,
                                        currentPlayer,
                                        seekMs
                                    )
                                )
                            return
                        }
                    }
                }
            }
            // An archive started from live reports its end with the current wall time and skips
            // auto-play.
            if (host.archiveFromLive) {
                host.onArchiveEnded(System.currentTimeMillis())
                return
            }
            // isCasting is set before the coroutine launches, so this branch does not fire again
            // while it stays set.
            if (!host.isCasting && AddonPlaybackStore(host).streamAutoPlayNextEpisodeEnabled && host.seriesId > 0 && host.episodeSeason >= 0 && host.episodeNum >= 0) {
                val allowedTypes = ItemNavigator.allowedTypes
                val type = "series".lowercase(Locale.ROOT)
                if (ItemNavigator.allowedTypes.contains(type)) {
                    val exoPlayer = host.player
                    if (exoPlayer != null) {
                        host.isCasting = true
                        host.lifecycleScope.launch(
                            block = AutoPlayNextAction(host, exoPlayer)
                        )
                        return
                    }
                }
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        val host = activity
        // Live errors return at once, with no retry and no overlay message.
        if (host.isLive) {
            return
        }
        val exoPlayer = host.player
        if (exoPlayer != null) {
            val currentMediaItem = exoPlayer.currentMediaItem
            // The URI comes from the current media item, else from a non-blank streamUrl, else it
            // stays null.
            val uri: Uri? = currentMediaItem?.localConfiguration?.uri
                ?: run {
                    val s = host.streamUrl.takeUnless { it.isBlank() }
                    s?.let { Uri.parse(it) }
                }
            val currentMediaItem1 = exoPlayer.currentMediaItem
            val mimeType: String? = currentMediaItem1?.localConfiguration?.mimeType
                ?: host.overlayAdapter?.mimeType
            val httpCode = PlaybackErrorUtils.getHttpResponseCode(error)
            // Retry a refused timeshift stream once with a different user agent.
            if (host.isTimeshift && uri != null && httpCode != null && httpCode == 403 && !host.controlsLocked) {
                host.controlsLocked = true
                if (host.userAgent != "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3") {
                    host.userAgent = "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3"
                    host.requestHeaders = mapOf("X-User-Agent" to "Model: MAG250; Link: WiFi")
                } else {
                    host.userAgent = "IPTVSmartersPro"
                    host.requestHeaders = null
                }
                val previousStreamUrl = PlaybackState.streamUrl
                PlaybackState.subtitleLanguage = host.userAgent
                // With no current media item, a fresh one is built from the URI.
                val currentMediaItem2 = exoPlayer.currentMediaItem ?: MediaItem.fromUri(uri)
                PlayerActivity.playMediaItem(host, exoPlayer, currentMediaItem2, false)
                return
            }
            val retryTimeshift = if (host.isTimeshift && uri != null) {
                // A timeshift URI is retried for HTTP 400, 404, 415, 500 or 502, or for error
                // codes 2000 or 2003.
                StreamHelper.isTimeshiftUri(uri) && (listOf(400, 404, 415, 500, 502).contains(httpCode) ||
                        listOf(2000, 2003).contains(error.errorCode))
            } else {
                false
            }
            if (PlaybackErrorUtils.isDecoderError(error) || StreamHelper.hasRecentTimestamp(uri) || retryTimeshift) {
                val fallback =
                    host.focusRouter.resolve(uri, mimeType, error)
                if (fallback != null) {
                    host.overlayAdapter = fallback
                    val url = fallback.uri.toString()
                    host.streamUrl = url
                    val timeshift = host.isTimeshift
                    if (timeshift) {
                        val previousStreamUrl = PlaybackState.streamUrl
                        PlaybackState.streamUrl = url
                    }
                    // Progressive means not timeshift, not HLS by MIME type, and a path without
                    // query or fragment that lacks a manifest ending. For example, "a.TS?token=1"
                    // becomes "a.ts" and is progressive, while "index.m3u8#x" is not.
                    val progressive = if (!timeshift && fallback.mimeType != "application/x-mpegURL") {
                        val current = host.streamUrl
                        val withoutQuery = current.substringBefore('?', current)
                        val path = withoutQuery.substringBefore('#', withoutQuery).lowercase(Locale.ROOT)
                        !path.endsWith(".m3u8", false) &&
                                !path.endsWith(".mpd", false) &&
                                !path.endsWith(".ism/manifest", false)
                    } else {
                        false
                    }
                    PlayerActivity.playMediaItem(
                        host,
                        exoPlayer,
                        fallback.applyTo(exoPlayer.currentMediaItem),
                        progressive
                    )
                    return
                }
            }
            // Backup hosts are only tried for a known playlist and when the error is not a
            // connection limit error.
            if (host.playlistId != 0L && !IptvSettings.isConnectionLimitError(error.message)) {
                val settings = PlaylistSettingsStore(host).getSettings(host.playlistId)
                if (!settings.backupHosts.isEmpty()) {
                    val url = uri?.toString() ?: host.streamUrl
                    val iterator = IptvSettings.buildStreamCandidates(url, settings.backupHosts)
                        .iterator()
                    // Pick the first backup host that has not been tried yet.
                    val triedHosts = host.triedBackupHosts
                    var found: Candidate? = null
                    while (iterator.hasNext()) {
                        val candidate = iterator.next() as Candidate
                        if (!triedHosts.contains(candidate.host)) {
                            found = candidate
                            break
                        }
                    }
                    val next = found
                    if (next != null) {
                        // Tried hosts accumulate on the activity, so each host is used once. When
                        // all have been tried, the error falls through to the message below.
                        triedHosts.add(next.host)
                        val nextUrl = next.url
                        host.streamUrl = nextUrl
                        // A negative position is clamped to 0, and 0 starts the new source at its
                        // default position instead of seeking.
                        var currentPosition = exoPlayer.currentPosition
                        if (currentPosition < 0L) {
                            currentPosition = 0L
                        }
                        val progressive = if (!host.isTimeshift && mimeType != "application/x-mpegURL") {
                            val current = host.streamUrl
                            val withoutQuery = current.substringBefore('?', current)
                            val path = withoutQuery.substringBefore('#', withoutQuery).lowercase(Locale.ROOT)
                            !path.endsWith(".m3u8", false) &&
                                    !path.endsWith(".mpd", false) &&
                                    !path.endsWith(".ism/manifest", false)
                        } else {
                            false
                        }
                        val currentMediaItem2 = exoPlayer.currentMediaItem
                        val builder = currentMediaItem2?.buildUpon() ?: MediaItem.Builder()
                        val item: MediaItem = builder.setUri(Uri.parse(nextUrl)).build()
                        val source: MediaSource =
                            PlayerFactory.createMediaSourceFactoryDefaults(
                                host,
                                host.userAgent,
                                host.requestHeaders,
                                progressive,
                                null,
                                host.backHandler,
                                host.isTimeshift
                            ).createMediaSource(item)
                        // Clearing the overlay goes through runOnUiThread because the period
                        // callback may come from a non-UI thread.
                        val wrappedSource = PeriodWrappingMediaSource(
                            source,
                            // The first period of the backup host loaded: its retry message goes.
                            { host.runOnUiThread { PlaybackErrorUtils.setOverlayMessage(host.playbackStatus, null) } }
                        )
                        if (currentPosition > 0L) {
                            exoPlayer.setMediaSource(wrappedSource, currentPosition)
                        } else {
                            exoPlayer.setMediaSource(wrappedSource)
                        }
                        // The new source must be prepared and set to play, or the player would
                        // stay idle after the error.
                        exoPlayer.prepare()
                        exoPlayer.setPlayWhenReady(true)
                        return
                    }
                }
            }
        }
        // Every error not handled by a retry above ends here with a described message in the
        // status view.
        val indicators = PlaybackErrorUtils.loadingIndicators
        val view: TextView = host.playbackStatus
        PlaybackErrorUtils.setOverlayMessage(view, PlaybackErrorUtils.describePlaybackError(error))
    }

    override fun onRenderedFirstFrame() {
        val host = activity
        // Subtitle selection is repeated on the first frame and on track changes, because tracks
        // can arrive after the ready state.
        if (host.isLive || host.isTimeshift) {
            val exoPlayer = host.player
            if (exoPlayer != null) {
                host.selectSubtitleTrack(exoPlayer)
            }
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        val host = activity
        if (host.isLive || host.isTimeshift) {
            val exoPlayer = host.player
            if (exoPlayer != null) {
                host.selectSubtitleTrack(exoPlayer)
            }
        }
        // Auto frame rate for TV (live) or VOD: the display follows the frame rate of the video playing.
        if (host.settings.prefs.getBoolean(if (host.isLive) "afr_enabled_live" else "afr_enabled", false)) {
            DisplayHelper.switchToFrameRate(host, DisplayHelper.selectedFrameRate(tracks))
        }
    }
}
