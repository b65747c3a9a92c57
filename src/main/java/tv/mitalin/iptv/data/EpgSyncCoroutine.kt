/*
 * Runs the portal guide import for a playlist inside a single Room transaction.
 */
package tv.mitalin.iptv.data

import android.content.Context
import androidx.room.withTransaction
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgDao
import tv.mitalin.iptv.data.db.PlaylistEntity

internal suspend fun syncEpg(
    database: AppDatabase,
    context: Context,
    playlist: PlaylistEntity,
    plan: SyncedEpgPlan,
    items: ArrayList<Pair<String, List<tv.mitalin.iptv.data.db.EpgProgrammeEntity>>>,
    callback: () -> Unit,
    resultRef: kotlin.jvm.internal.Ref.IntRef,
    dao: EpgDao,
    startTime: Long,
    otherRef: kotlin.jvm.internal.Ref.IntRef
) {
    // portalGuideImport only builds the work. Running it through withTransaction makes its writes
    // commit together, or roll back together if it throws.
    val block = portalGuideImport(context, playlist, plan, items, callback, resultRef, dao, startTime, otherRef)
    database.withTransaction { block() }
}
