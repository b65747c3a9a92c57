/*
 * Finds the current playlist and its channel for the running recording, writes the channel's
 * category id into the shared minutesAfter reference for the caller to read, and returns the
 * stream URL to record.
 */
package tv.mitalin.iptv.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.db.AppDatabase
import kotlin.jvm.internal.Ref

/**
 * Resolves a playlist row and current stream URL at execution time.
 */
internal class RecordingUrlResolver(
    private val service: RecordingService,
    private val minutesAfter: Ref.ObjectRef<String?>,
    private val directStreamUrl: String,
    private val minutesBefore: ScheduledRecording?
) {
    suspend fun uriFromBundle(): String {
        val playlist = AppDatabase.getInstance(service).playlistDao().getById(RecordingService.currentPlaylistId)
        val channel = playlist?.let {
            // The third argument is true only when minutesBefore is present.
            ChannelCache.getInstance(service).getChannel(it, RecordingService.currentStreamId, minutesBefore != null)
        }
        // Set before the type check, so the category is published on every path; it is null when
        // the playlist or channel is missing.
        minutesAfter.element = channel?.categoryId

        // A missing playlist also falls back to the direct URL.
        if (playlist == null || playlist.type != 3) {
            return directStreamUrl
        }

        val portalChannel = channel
            ?: throw IllegalStateException("The portal channel has been removed.")
        val playlistChannel = portalChannel.copy(playlistId = playlist.id)
        // Type-3 playlists get a freshly resolved link, resolved on the IO dispatcher.
        val resolved = withContext(Dispatchers.IO) {
            StalkerLinkResolver(playlistChannel, false, service).resolve()
        }
        return resolved.streamUrl
    }
}
