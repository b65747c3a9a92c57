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
    items: ArrayList<Any>,
    callback: () -> Any?,
    resultRef: kotlin.jvm.internal.q_2,
    dao: EpgDao,
    startTime: Long,
    otherRef: kotlin.jvm.internal.q_2
) {
    val block = EpgPortalImportJob(context, playlist, plan, items, callback, resultRef, dao, startTime, otherRef)
    // The whole import job runs in one Room transaction. A failure rolls back all of its writes.
    database.withTransaction(block)
}
