package app.player

import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.ArchiveUrlCoroutine
import tv.mitalin.iptv.data.ChannelKeyResolver
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.player.PlayerActivity

/**
 * An archive ended before its programme did (the archive was still being written): the archive is
 * asked for again up to [rangeEnd] and playback resumes at [seekMs] into [programme]
 * ([seekUnix] in wall-clock seconds).
 */
class ProgrammeTimelineUpdater(
    private val activity: PlayerActivity,
    private val channel: Channel,
    private val programme: EpgTimelineProgramme,
    private val seekUnix: Long,
    private val rangeEnd: Long,
    private val player: ExoPlayer,
    private val seekMs: Long,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val catchup = runCatching {
            ArchiveUrlCoroutine(ChannelKeyResolver(activity), channel, programme, rangeEnd)
        }.getOrNull() ?: return
        // Dropped when the screen went away or another title took the player meanwhile.
        if (activity.isFinishing || activity.isDestroyed || activity.player !== player || !activity.isTimeshift) return
        activity.programmeEndUnix = programme.endUnix
        PlayerActivity.playProgramme(activity, player, programme, catchup, seekUnix - seekMs / 1000L, seekMs)
    }
}
