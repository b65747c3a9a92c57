/*
 * Upserts one channel history entry, keeping a stored tvgId if the new entity has none. It first
 * waits for any still-running earlier job so writes stay ordered, and then trims the table with
 * pruneToLimit.
 */
package tv.mitalin.iptv.data

import kotlinx.coroutines.Job
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.ChannelHistoryEntity

class SaveChannelHistory(private val job: Job?, private val database: AppDatabase, private val entity: ChannelHistoryEntity) {
    suspend fun run() {
        // Wait for a still running earlier job before writing
        job?.takeIf(Job::isActive)?.join()
        val dao = database.channelHistoryDao()
        val existing = dao.get(entity.uniqueId)
        dao.upsert(
            entity.copy(
                tvgId = entity.tvgId ?: IptvSettings.firstNonBlank(existing?.tvgId)
            )
        )
        dao.pruneToLimit()
    }
}
