/*
 * Works out the guide status of one EPG source for the active profile and returns one of four
 * plain result objects, so callers must check the type of the returned Any. It first checks
 * parental policy. It then collects mapped channel keys from the synced plan of each visible
 * active playlist that uses the source, and queries upcoming schedule end times for those keys.
 * Before answering, it checks again that the profile, each plan's revision and the source entry
 * have not changed during the scan. If any of them has, it returns skipped.
 */
package tv.mitalin.iptv.data

import android.content.Context
import kotlinx.coroutines.ensureActive
import tv.mitalin.iptv.data.db.AppDatabase
import kotlin.coroutines.coroutineContext

/** The guide of the source still has [count] upcoming schedules, ending between the two times. */
data class EpgSourceScheduled(val count: Int, val earliestEnd: Long, val latestEnd: Long)

/** The source was not checked (restricted profile, unknown or changed source). */
object EpgSourceSkipped

/** The source's mapping changed since it was last imported, so it needs a new import. */
object EpgSourceChanged

/** The source's last import is current. */
object EpgSourceUpToDate

object EpgSourceRefresher {
    suspend fun refreshSource(context: Context, sourceId: String, now: Long): Any {
        val profileRepository = ProfileRepository(context)
        val profile = profileRepository.getActiveProfile()
        val policy = ParentalControl(context).loadPolicy(profile)
        // The source is skipped unless the profile may watch live TV and open settings, and no
        // groups or categories are blocked or locked.
        if (!policy.live || !policy.canAccessSettings || policy.blockedGroups.isNotEmpty() ||
            ParentalPinStore(context).getLockedCategories().isNotEmpty()
        ) {
            return EpgSourceSkipped
        }

        val registry = EpgSourceRegistry.get(context)
        val state = registry.loadState()
        // The matched entry is kept so that the final equality check can detect a source that was
        // edited while the scan ran.
        val source = state.sources.firstOrNull { it.id == sourceId } ?: return EpgSourceSkipped
        val db = AppDatabase.getInstance(context)
        val syncedStore = SyncedEpgStore.get(context)
        val settingsStore = EpgSettingsStore(context)

        var scheduleCount = 0
        // The starting extremes are only reported when scheduleCount is above zero, so they never
        // reach a caller.
        var earliestEnd = Long.MAX_VALUE
        var latestEnd = Long.MIN_VALUE
        var anyCompletionMissing = false
        var anyRevisionChanged = false
        // Records the content revision seen for each checked playlist, in visit order, for the
        // re-check after the loop.
        val completions = linkedMapOf<Long, String>()

        for (playlist in profileRepository.filterVisiblePlaylists(db.playlistDao().getActivePlaylists())) {
            coroutineContext.ensureActive()
            val sources = registry.getSourcesForPlaylist(playlist.id)
            if (sources.none { it.id == sourceId }) continue
            val plan = syncedStore.getPlan(playlist.id) ?: continue
            // The plan must list this source with its current URL; a feed whose URL no longer
            // matches leaves the playlist out.
            if (plan.feeds.none { it.id == sourceId && it.url == source.url }) continue

            val playlistId = playlist.id
            val channelIds = if (!plan.revision.isBlank() && plan.feeds.any { it.id == sourceId }) {
                // With a single feed every channel of the plan belongs to this source.
                val singleFeed = plan.feeds.size == 1
                plan.channels.asSequence()
                    .filter { singleFeed || it.sourceId == sourceId }
                    .map { plan.mappedChannelKey(playlistId, it) }
                    .distinct()
                    .toList()
            } else {
                emptyList()
            }
            // A playlist with a blank plan revision or no mapped channels is left out of
            // completions as well.
            if (channelIds.isEmpty()) continue

            val rev = plan.contentRevision()
            completions[playlist.id] = rev
            // Revision stored when this source last completed for the playlist.
            val stored = settingsStore.prefs.getString("source_completion_${playlist.id}_$sourceId", null)
            anyCompletionMissing = anyCompletionMissing || stored == null
            // A missing record and a record for another revision are tracked separately, because
            // they lead to different results.
            anyRevisionChanged = anyRevisionChanged || (stored != null && stored != rev)

            // Queries at most 800 keys at a time; for example 2000 keys take three queries of 800,
            // 800 and 400.
            for (batch in channelIds.chunked(800)) {
                coroutineContext.ensureActive()
                val range = db.epgDao().upcomingScheduleEnds(batch, now)
                if (range.isNotEmpty()) {
                    // Each returned end time counts as one upcoming schedule.
                    scheduleCount += range.size
                    earliestEnd = minOf(earliestEnd, range.min())
                    latestEnd = maxOf(latestEnd, range.max())
                }
            }
        }

        if (profileRepository.getActiveProfile() != profile) return EpgSourceSkipped
        for ((id, rev) in completions) {
            if (syncedStore.getPlan(id)?.contentRevision() != rev) return EpgSourceSkipped
            if (registry.getSourcesForPlaylist(id).none { it.id == sourceId }) return EpgSourceSkipped
        }
        if (registry.loadState().sources.firstOrNull { it.id == sourceId } != source) return EpgSourceSkipped

        // Found schedules win over everything else. If no playlist was checked, or any playlist
        // was never completed, the result is skipped. A changed revision outranks a missing
        // completion.
        return when {
            scheduleCount > 0 -> EpgSourceScheduled(scheduleCount, earliestEnd, latestEnd)
            completions.isEmpty() -> EpgSourceSkipped
            anyRevisionChanged -> EpgSourceChanged
            anyCompletionMissing -> EpgSourceSkipped
            else -> EpgSourceUpToDate
        }
    }
}
