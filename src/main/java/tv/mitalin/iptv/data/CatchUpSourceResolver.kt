/*
 * Turns a scheduled recording into catch-up playback by settling the programme's time window and
 * then trying each source in turn. The request's playlist and stream ids find the primary channel.
 * If no source returns playback, a stored source error is thrown.
 */
package tv.mitalin.iptv.data

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.multiview.MultiviewSourceId
import tv.mitalin.iptv.ui.multiview.MultiviewSources

/** Resolves recording metadata into catch-up playback, trying the original channel and then its duplicates. */
class CatchUpSourceResolver(private val context: Context, private val request: ScheduledRecording) {

    suspend fun resolve(): CatchupPlayback? {
        val sources = MultiviewSources(context)
        val sourceId = MultiviewSourceId(request.playlistId, request.streamId)
        val primary = sources.resolve(sourceId, false, true)
            ?: error("The original channel is unavailable.")
        // A non-positive programme start falls back to the recording start, so 0 uses startUnix.
        val startUnix = request.programmeStartUnix.takeIf { it > 0L } ?: request.startUnix
        // The stored end counts only when it is after the start. Otherwise the primary's catch-up
        // programmes are read on the IO dispatcher and matched by exact start and a
        // case-insensitive title.
        val endUnix = request.programmeEndUnix.takeIf { it > startUnix }
            ?: ChannelKeyResolver(context).let { programmeResolver ->
                withContext(kotlinx.coroutines.Dispatchers.IO) {
                    catchupProgrammesSuspend(primary, programmeResolver)
                }
            }.firstOrNull { programme ->
                    programme.startUnix == startUnix && programme.title.equals(request.title, ignoreCase = true)
                }?.endUnix ?: error("The original programme end time is unavailable.")
        // The current time is truncated to whole seconds, so an end equal to the current second
        // passes.
        require(endUnix <= System.currentTimeMillis() / 1_000L) { "The programme has not finished." }

        val keyResolver = ChannelKeyResolver(context)
        val target = EpgTimelineProgramme(
            0L,
            primary.tvgId.orEmpty(),
            request.title,
            startUnix,
            endUnix,
        )
        var firstError: Exception? = null
        // Keeps the most recent failure so it can be rethrown when no source works.
        suspend fun attempt(channel: Channel): CatchupPlayback? = try {
            keyResolver.refreshProgramme(channel, target)
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it stops the whole search rather than counting as a
            // source failure.
            throw error
        } catch (error: Exception) {
            firstError = error
            null
        }

        attempt(primary)?.let { return it }
        for (duplicate in ChannelHelper.findDuplicateSources(context, sources, primary)) {
            // A duplicate that no longer resolves is skipped, and the search moves on to the next
            // one.
            attempt(sources.resolve(duplicate, false, true) ?: continue)?.let {
                return it
            }
        }
        throw firstError ?: IllegalStateException("No supported catch-up source")
    }
}
