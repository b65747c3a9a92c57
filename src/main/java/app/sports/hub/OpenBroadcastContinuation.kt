/*
 * Opens a sports watch option from the sports hub. It resolves the option's channel through
 * MultiviewSources and checks that the channel still matches and is available. Catch-up options
 * then go to the programme details screen, and every other kind starts the player. For player
 * playback it resets PlaybackState, stores a queue of playable channels taken from the sibling
 * options, records history and launches the player with channel and programme extras. Every
 * failure raised with error() ends as a toast, and coroutine cancellation is passed on.
 */
package app.sports.hub

import app.epg2.EpgChannelUtils
import app.ui.DialogHelper
import app.kotlin.AppHelpers
import java.util.concurrent.CancellationException
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.HistoryWriter
import tv.mitalin.iptv.data.sports.SportsGuideDiscovery
import tv.mitalin.iptv.data.sports.SportsWatchKind
import tv.mitalin.iptv.data.sports.SportsWatchOption
import tv.mitalin.iptv.ui.multiview.MultiviewSourceId
import tv.mitalin.iptv.ui.multiview.MultiviewSources
import tv.mitalin.iptv.ui.player.PlayerActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import tv.mitalin.iptv.util.PlaybackState

internal suspend fun SportsHubActivity.openBroadcast(
    option: SportsWatchOption,
    stillAvailable: (() -> Boolean)?,
    options: List<SportsWatchOption>
): Unit { try {
    val multiview = MultiviewSources(this@openBroadcast)
    // A missing source raises an error, and its message becomes the toast text in the catch block
    // below.
    val channel = multiview.resolve(MultiviewSourceId(option.channel.playlistId, option.channel.streamId))
        ?: error("This channel is no longer available for this profile.")
    checkBroadcastMatches(option, channel)
    if (!checkAvailable()) return@openBroadcast
    // When a callback is given, the listing must still be reported available and be LIVE at the
    // current time in seconds; otherwise the open is refused.
    if (stillAvailable != null && (!stillAvailable() ||
            SportsGuideDiscovery.timing(option.programme, System.currentTimeMillis() / 1000L) != SportsWatchKind.LIVE)
    ) error("This guide listing has changed. Open the list again to check.")
    if (option.kind == SportsWatchKind.CATCHUP) {
        val entitlement = EntitlementManager(this@openBroadcast).loadEntitlement()
        if (!entitlement.hasFeature("catchup_timeshift")) {
            DialogHelper.showPremiumUpsell(this@openBroadcast, "Catch-up TV")
            return@openBroadcast
        }
        val programme = option.programme
        val nowUnix = System.currentTimeMillis() / 1000L
        // The archive window in days is clamped to 1..30, so a duration of 45 gives 30 days
        // (2,592,000 seconds) and a duration of 0 gives 1 day.
        val retentionDays = channel.tvArchiveDuration.coerceIn(1, 30).toLong()
        if (channel.tvArchive != 1 || programme.endUnix <= programme.startUnix ||
            programme.startUnix >= nowUnix || programme.startUnix < nowUnix - retentionDays * 86_400L
        ) error("This programme is no longer available in catch-up.")
        EpgChannelUtils.showProgrammeDetails(this@openBroadcast, channel, programme)
        return@openBroadcast
    }
    val now = System.currentTimeMillis() / 1000L
    val possibleLiveReference = option.kind in setOf(
        SportsWatchKind.POSSIBLE_BROADCASTER,
        SportsWatchKind.MANUAL_OVERRIDE,
        SportsWatchKind.UPCOMING
    )
    // These three kinds skip the ended check, and an endUnix of 0 is treated as having no known
    // end.
    if (!possibleLiveReference && option.programme.endUnix > 0L && now >= option.programme.endUnix) {
        error("This broadcast has ended. Open the event again to check catch-up.")
    }
    PlaybackState.release(false)
    // The queue keeps the options' order and any repeated channels, and only these four kinds join
    // it, so upcoming and catch-up options are left out.
    val sportsQueue = options
        .filter { it.kind in setOf(
            SportsWatchKind.LIVE,
            SportsWatchKind.REPLAY_LIVE,
            SportsWatchKind.MANUAL_OVERRIDE,
            SportsWatchKind.POSSIBLE_BROADCASTER
        ) }
        .map { it.channel }
    PlaybackState.pendingLock = sportsQueue
    PlaybackState.activeListeners.add(channel.playlistId to channel.streamId)
    HistoryWriter.recordChannel(this@openBroadcast, channel)
    val playerPreferences = PlayerActivity.ASPECT_RATIO_OPTIONS
    val playerIntent = AppHelpers.createPlayerIntent(this@openBroadcast).apply {
        putExtra("extra_playlist_id", channel.playlistId)
        putExtra("extra_stream_id", channel.streamId)
        putExtra("extra_channel_name", channel.name)
        putExtra("extra_stream_url", channel.streamUrl)
        putExtra("extra_channel_logo_url", channel.logoUrl)
        putExtra("extra_user_agent", multiview.userAgent(channel.playlistId))
        putExtra("extra_use_shared_player", true)
        option.programme.let {
            putExtra("extra_programme_title", it.title)
            putExtra("extra_programme_start_unix", it.startUnix)
            putExtra("extra_programme_end_unix", it.endUnix)
        }
    }
    startActivity(playerIntent)
} catch (cancelled: CancellationException) {
    throw cancelled
} catch (error: Exception) {
    showToast(error.message ?: "Unable to open this broadcast.")
} }

