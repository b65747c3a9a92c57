package app.player

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.SecureStringStore
import tv.mitalin.iptv.data.XtreamClient
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.player.PlayerActivity

/**
 * A series episode has ended: the next episode of the series (the next number in the season, else
 * the first of a later season) is looked up on the playlist and played. [PlayerActivity.isCasting]
 * was set by the caller so a second end event starts nothing; it is cleared when this is done.
 */
class AutoPlayNextAction(
    private val activity: PlayerActivity,
    private val player: ExoPlayer,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val next = withContext(Dispatchers.IO) {
                val playlist = AppDatabase.getInstance(activity).playlistDao().getById(activity.playlistId) ?: return@withContext null
                val client = XtreamClient(playlist.serverUrl, playlist.username, SecureStringStore.decrypt(activity, playlist.password))
                val episode = client.getSeriesEpisodes(activity.seriesId)
                    .filter { it.season > activity.episodeSeason || (it.season == activity.episodeSeason && it.episodeNum > activity.episodeNum) }
                    .minWithOrNull(compareBy({ it.season }, { it.episodeNum })) ?: return@withContext null
                episode to client.buildSeriesEpisodeUrl(episode.episodeId, episode.containerExtension)
            } ?: return
            if (activity.isFinishing || activity.isDestroyed || activity.player !== player) return
            val (episode, url) = next
            activity.episodeSeason = episode.season
            activity.episodeNum = episode.episodeNum
            activity.streamUrl = url
            activity.contentId = "series_${activity.seriesId}_${episode.episodeId}"
            activity.updateChannelTitle(0, episode.title)
            player.stop()
            PlayerActivity.playMediaItem(activity, player, MediaItem.fromUri(url), true)
        } finally {
            activity.isCasting = false
        }
    }
}
