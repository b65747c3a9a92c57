/*
 * Holds every argument that StalkerEpgSync.saveProgrammes needs except the saved map, so one batch
 * can be run again with different saved maps.
 */
package tv.mitalin.iptv.data

import android.content.Context
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgDao
import tv.mitalin.iptv.data.db.PlaylistEntity

class EpgSyncBatch(
    private val source: Function0<*>,
    private val metadataMap: Map<String, String>,
    private val plan: SyncedEpgPlan,
    private val playlistEntity: PlaylistEntity,
    private val startTime: Long,
    private val endTime: Long,
    private val replace: Boolean,
    private val database: AppDatabase,
    private val context: Context,
    private val first: kotlin.jvm.internal.Ref.IntRef,
    private val epgDao: EpgDao,
    private val batchSize: Long,
    private val second: kotlin.jvm.internal.Ref.IntRef
) {

    /**
     * Every call passes the same first and second IntRef objects. Any counts that saveProgrammes
     * changes therefore accumulate across calls and stay visible to whoever built the batch.
     */
    suspend fun invoke(savedMap: Map<String, String>) {
        StalkerEpgSync.saveProgrammes(
            source, metadataMap, plan, playlistEntity, startTime, endTime, replace,
            database, context, first, epgDao, batchSize, second, savedMap
        )
    }
}
