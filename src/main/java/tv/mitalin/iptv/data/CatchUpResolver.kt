/*
 * Works out catch-up playback for one channel at a requested past time. resolve loads the
 * channel's programmes and picks the one covering that time. It then checks that the source
 * playlist still exists and that the time lies inside the archive window. Finally it asks
 * ArchiveUrlCoroutine for a URL starting at desiredUnix and returns that URL with a programme span
 * and two offsets.
 */
package tv.mitalin.iptv.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel

class CatchUpResolver(private val repository: ChannelKeyResolver, private val channel: Channel, private val timeUnix: Long) {

    /**
     * The playlist lookup runs before the window check, so a removed source throws
     * IllegalStateException even for an out-of-window time; a bad time throws
     * IllegalArgumentException from require.
     */
    suspend fun resolve(): CatchupPlayback = withContext(Dispatchers.IO) {
        val nowUnix = System.currentTimeMillis() / 1000
        val programmes = withContext(Dispatchers.IO) { catchupProgrammesSuspend(channel, repository) }

        val currentProgramme = programmes.firstOrNull { timeUnix in it.startUnix until it.endUnix }

        val playlist = AppDatabase.getInstance(repository.context).playlistDao()
            .getById(channel.playlistId) ?: throw IllegalStateException("The source has been removed.")
        val desiredUnix = IptvSettings.roundDownToMinute(timeUnix, IptvSettings.isCatchupDisabled(playlist.type, channel))
        // The window is tvArchiveDuration days clamped to 1..30, so a duration of 0 still allows
        // one day, and 7 allows 604,800 seconds back from now.
        require(channel.tvArchive == 1 && timeUnix < nowUnix && timeUnix >= nowUnix - channel.tvArchiveDuration.coerceIn(1, 30) * 86_400L) { "This time is outside the channel's catch-up window." }

        val archiveStart = when {
            // With a matched programme running 1000..5000 and a window opening at 800,
            // archiveStart is 1000; with no match it is the requested time.
            currentProgramme != null && timeUnix in currentProgramme.startUnix until currentProgramme.endUnix -> (nowUnix - channel.tvArchiveDuration.coerceIn(1, 30) * 86_400L).coerceAtLeast(currentProgramme.startUnix)
            else -> timeUnix
        }
        val basePlayback = EpgTimelineProgramme(
            id = currentProgramme?.id ?: 0,
            channelTvgId = channel.tvgId.orEmpty(),
            title = currentProgramme?.title ?: channel.name,
            startUnix = archiveStart,
            endUnix = nowUnix
        )
        val playback = basePlayback.copy(startUnix = minOf(basePlayback.startUnix, desiredUnix))
        // Runs to the end of the matched programme, and at least one hour past now.
        val playbackEnd = maxOf(currentProgramme?.endUnix ?: 0L, nowUnix + 3600L)
        val url = withContext(Dispatchers.IO) {
            ArchiveUrlCoroutine(repository,
                channel,
                playback.copy(startUnix = desiredUnix),
                playbackEnd)
        }
        // Playback starts at the step from the URL start to the requested time; the URL start
        // lies that far into the programme.
        CatchupPlayback(
            channel = url.channel,
            programme = playback,
            url = url.url,
            durationSeconds = url.durationSeconds,
            userAgent = url.userAgent,
            initialPositionSeconds = timeUnix - desiredUnix,
            mediaPositionSeconds = desiredUnix - playback.startUnix
        )
    }
}
