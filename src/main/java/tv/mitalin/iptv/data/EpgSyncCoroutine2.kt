/*
 * Holds the state of one EPG sync pass, so that a batch of pending programmes can later be saved
 * with a single call.
 */
package tv.mitalin.iptv.data

import android.content.Context
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgDao
import tv.mitalin.iptv.data.db.PlaylistEntity

class EpgSyncCoroutine2(
    private val callback: () -> Unit,
    private val pendingMap: LinkedHashMap<String, MutableList<XtreamProgramme>>,
    private val plan: SyncedEpgPlan,
    private val playlist: PlaylistEntity,
    private val windowStart: Long,
    private val windowEnd: Long,
    private val force: Boolean,
    private val database: AppDatabase,
    private val context: Context,
    private val countRef: Ref.IntRef,
    private val epgDao: EpgDao,
    private val timestamp: Long,
    private val totalRef: Ref.IntRef,
) {
    /**
     * Forwards every captured value plus the given batch to saveProgrammes. The pendingMap and
     * both Ref.IntRef counters are passed as the same objects, so any changes made to them are
     * seen by whoever created this object.
     */
    suspend fun invoke(pending: Map<String, List<XtreamProgramme>>) {
        saveProgrammes(
            callback,
            pendingMap,
            plan,
            playlist,
            windowStart,
            windowEnd,
            force,
            database,
            context,
            countRef,
            epgDao,
            timestamp,
            totalRef,
            pending,
        )
    }
}
