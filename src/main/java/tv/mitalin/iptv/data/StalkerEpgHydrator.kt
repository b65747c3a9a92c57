package tv.mitalin.iptv.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import tv.mitalin.iptv.data.db.EpgChannelSourceEntity
import tv.mitalin.iptv.data.db.EpgDao
import tv.mitalin.iptv.data.db.EpgProgrammeEntity
import java.util.concurrent.CancellationException

/**
 * Writes the Stalker guide rows of a plan channel by channel, keeping only programmes inside the
 * time window, and stops if the stored plan no longer matches the one this pass was started for.
 */
internal class StalkerEpgHydrator(
    private val context: Context,
    private val planId: Long,
    private val plan: SyncedEpgPlan,
    private val programmesByChannel: LinkedHashMap<String, Pair<SyncedEpgChannel, List<StalkerProgramme>>>,
    private val dbSessionProvider: CoroutineScope,
    private val dao: EpgDao,
    private val generation: Long,
    private val touchedChannelIds: LinkedHashSet<String>,
    private val windowStart: Long,
    private val windowEnd: Long,
    private val includeDescriptions: Boolean,
) {
    suspend fun hydrate() {
        val latestPlan = SyncedEpgStore.get(context).getPlan(planId)
        // A missing plan or a changed content revision aborts the pass before any row is written.
        if (latestPlan?.contentRevision() != plan.contentRevision()) {
            throw CancellationException("Guide plan changed during lazy Stalker hydration")
        }
        for ((tvgId, result) in programmesByChannel) {
            // Cancellation is checked once per channel, so channels already reconciled stay
            // written.
            dbSessionProvider.coroutineContext.ensureActive()
            val channel = result.first
            val programmes = result.second
            // The offset is in minutes and is added to programme seconds; an offset of 90 shifts
            // each programme by 5400.
            val offsetSeconds = channel.offset * 60L
            val entities = ArrayList<EpgProgrammeEntity>()
            programmes.forEach { p ->
                if (p.end + offsetSeconds <= windowStart || p.start + offsetSeconds > windowEnd) return@forEach
                entities += EpgProgrammeEntity(0L, tvgId, p.title, if (includeDescriptions) p.description else "", p.start + offsetSeconds, p.end + offsetSeconds)
            }
            // A channel with no programme in the window keeps its stored rows and source, and is
            // not recorded as touched.
            if (entities.isNotEmpty()) {
                dao.reconcileChannel(tvgId, entities, generation)
                // Records that this channel's guide now comes from the Stalker portal.
                dao.setChannelSource(EpgChannelSourceEntity(tvgId, "stalker_portal_guide"))
                touchedChannelIds += tvgId
            }
        }
    }

}
