/*
 * Gathers alternative stream addresses for a scheduled recording, each paired with the user agent
 * to send. It finds the recording's playlist and channel through MultiviewSources, adds
 * backup-host candidates for playlists of type 0, then adds resolved alternative channels. The
 * list is returned without duplicate URLs, and a missing playlist or channel gives an empty list.
 */
package tv.mitalin.iptv.data

import android.content.Context
import tv.mitalin.iptv.ui.multiview.MultiviewSourceId
import tv.mitalin.iptv.ui.multiview.MultiviewSources
import kotlin.coroutines.cancellation.CancellationException

class MultiviewSourceCollector(
    private val context: Context,
    private val request: ScheduledRecording,
    private val baseUrl: String,
) {
    suspend fun collect(): List<RecordingSource> {
        val sources = MultiviewSources(context)
        val playlist = sources.playlists().firstOrNull { it.id == request.playlistId } ?: return emptyList()
        val requestedChannel = sources.resolve(
            MultiviewSourceId(playlist.id, request.streamId),
            false,
            true,
        ) ?: return emptyList()
        val out = mutableListOf<RecordingSource>()
        if (playlist.type == 0) {
            val store = PlaylistSettingsStore(context)
            val settings = store.getSettings(playlist.id)
            // Skip the first candidate and keep at most three of the rest.
            IptvSettings.buildStreamCandidates(baseUrl, settings.backupHosts)
                .drop(1)
                .take(3)
                .forEach { candidate -> out += RecordingSource(candidate.url, settings.userAgent) }
        }
        for (candidate in ChannelHelper.findAlternativeSources(context, sources, requestedChannel)) {
            // The limit of five counts the backup-host entries too, so with three of them at most
            // two alternatives are added. Duplicates are removed only at the end, so the result
            // can hold fewer than five.
            if (out.size >= 5) break
            val resolved = try {
                sources.resolve(candidate)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (resolved == null) continue
            val url = resolved.streamUrl
            // Only http and https addresses are kept.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                out += RecordingSource(url, sources.userAgent(candidate.playlistId))
            }
        }
        return out.distinctBy { it.url }
    }
}
