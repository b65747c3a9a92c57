/*
 * Runs StalkerEpgHydrator.hydrate inside a Room transaction on database, passing every constructor
 * value through unchanged. Because of withTransaction, writes made through the database during
 * hydrate commit together or are rolled back together.
 */
package tv.mitalin.iptv.data

import android.content.Context
import androidx.room.withTransaction
import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgDao

internal class SyncChannelsAction(
    private val database: AppDatabase,
    private val context: Context,
    private val timestamp: Long,
    private val plan: SyncedEpgPlan,
    private val pendingEntries: LinkedHashMap<String, Pair<SyncedEpgChannel, List<StalkerProgramme>>>,
    private val scope: CoroutineScope,
    private val dao: EpgDao,
    private val lastSync: Long,
    private val seenIds: LinkedHashSet<String>,
    private val offset: Long,
    private val maxAge: Long,
    private val force: Boolean
) {
    /**
     * Suspends until the transaction ends. An exception from hydrate reaches the caller after the
     * rollback.
     */
    suspend operator fun invoke() {
        database.withTransaction {
            StalkerEpgHydrator(
                context,
                timestamp,
                plan,
                pendingEntries,
                scope,
                dao,
                lastSync,
                seenIds,
                offset,
                maxAge,
                force
            ).hydrate()
        }
    }
}
