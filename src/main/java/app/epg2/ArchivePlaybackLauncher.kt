/*
 * Gets a fresh stream context for an archived programme and starts playing it. An open player gets
 * the context directly; otherwise the player screen is launched with the programme and its timing
 * passed as intent extras. The resolver runs first, and nothing starts if the activity finished in
 * the meantime. Any failure other than cancellation ends in a close dialog.
 */
package app.epg2

import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.CancellationException
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.ChannelKeyResolver
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.player.PlayerActivity
import tv.mitalin.iptv.util.PlaybackState

class ArchivePlaybackLauncher(
    private val activity: AppCompatActivity,
    private val onRetry: () -> Set<String>,
    private val channel: Channel,
    private val programme: EpgTimelineProgramme,
    private val fromSearch:Boolean,
) {
    suspend fun launch() {
        try {
            val context = ChannelKeyResolver(activity, onRetry).refreshProgramme(channel, programme)
            if (activity.isFinishing || activity.isDestroyed) return
            // A programme whose end is after the current Unix second is still airing, so archive
            // playback is flagged as starting from live.
            val fromLive = programme.endUnix > System.currentTimeMillis() / 1000L
            // An open player reuses its own screen and takes the resolved context directly, so no
            // intent is built.
            if (activity is PlayerActivity) {
                activity.startPlayback(context, fromLive)
                return
            }

            PlaybackState.release(false)
            val intent = PlayerActivity.createIntent(activity)
            intent.putExtra("extra_stream_url", context.url)
            intent.putExtra("extra_user_agent", context.userAgent)
            intent.putExtra("extra_playlist_id", channel.playlistId)
            intent.putExtra("extra_stream_id", channel.streamId)
            intent.putExtra("extra_channel_name", channel.name)
            intent.putExtra("extra_channel_logo_url", ChannelHelper.resolveLogoUrl(activity, channel))
            intent.putExtra("extra_programme_title", programme.title)
            intent.putExtra("extra_programme_start_unix", programme.startUnix)
            intent.putExtra("extra_programme_end_unix", programme.endUnix)
            intent.putExtra("extra_is_timeshift", true)
            intent.putExtra("extra_archive_from_live", fromLive)
            // Rounds up to whole minutes, so 61 seconds gives (61 + 59) / 60 = 2.
            intent.putExtra("extra_archive_duration_minutes", ((context.durationSeconds + 59) / 60).toInt())
            intent.putExtra("extra_archive_duration_seconds", context.durationSeconds)
            intent.putExtra("extra_archive_initial_position_seconds", context.initialPositionSeconds)
            intent.putExtra("extra_archive_media_position_seconds", context.mediaPositionSeconds)
            intent.putExtra("extra_launched_from_search", fromSearch)
            activity.startActivity(intent)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            EpgChannelUtils.showCloseDialog(
                activity,
                error.message ?: "The provider archive could not be opened.",
            )
        }
    }
}
