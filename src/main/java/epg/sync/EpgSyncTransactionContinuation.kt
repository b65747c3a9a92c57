/*
 * Copies staged guide data into the app database one channel at a time, inside a single Room
 * transaction, so the whole run commits or rolls back together. For each channel it checks the
 * sync is still alive and reads that channel's programmes from the staging SQLite database,
 * ordered by start time. It then tracks the programme that ends latest, reconciles the channel
 * through the DAO and, if asked, records which feed and source supply it. Counts and the latest
 * programme go back through the caller's Ref arguments.
 */
package epg.sync

import android.database.sqlite.SQLiteDatabase
import androidx.room.withTransaction
import app.epg.EpgStage
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.EpgSettingsStore
import tv.mitalin.iptv.data.SyncedEpgFeed
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgChannelSourceEntity
import tv.mitalin.iptv.data.db.EpgProgrammeEntity
import tv.mitalin.iptv.data.worker.EpgSyncWorker

suspend fun runEpgSyncTransaction(
    db: AppDatabase,
    channelsToProcess: List<String>,
    streamWriter: EpgStage,
    updateActiveSources: Boolean,
    sourceId: String?,
    currentListId: String?,
    currentSourceIndex: Ref.IntRef,
    lockId: Long,
    syncState: EpgSettingsStore,
    deadline: Long,
    progressRef: Ref.LongRef,
    scope: CoroutineScope,
    worker: EpgSyncWorker,
    feed: SyncedEpgFeed,
    channelTvgIds: Map<String, String>,
    tvgIdSourceIds: Map<String, String>,
    latestProgramme: Ref.ObjectRef<EpgProgrammeEntity?>
) {
    db.withTransaction {
        for (channelTvgId in channelsToProcess) {
            // Called before each channel's read, so liveness is checked again between the channels
            // of a long transaction.
            checkSyncAlive(scope, worker, lockId, syncState, deadline, progressRef)
            // Read back the staged programmes of one channel; more than 20000 is rejected.
            val programmes = (streamWriter.engine as SQLiteDatabase).rawQuery(
                "SELECT title,description,start,end FROM programmes WHERE channel=? ORDER BY start LIMIT 20001",
                arrayOf(channelTvgId)
            ).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        // LIMIT 20001 fetches one row past the cap. Rows 1 to 20000 are added
                        // while size is 0 to 19999. Row 20001 finds size 20000 and throws
                        // IllegalStateException, and withTransaction then rolls back.
                        check(size < 20000) { "Guide contains too many programmes for one channel" }
                        add(
                            EpgProgrammeEntity(
                                channelTvgId = channelTvgId,
                                title = cursor.getString(0),
                                description = cursor.getString(1),
                                startUnix = cursor.getLong(2),
                                endUnix = cursor.getLong(3)
                            )
                        )
                    }
                }
            }
            // The latest programme is tracked only when a source or list id is set. An empty ref
            // counts as Long.MIN_VALUE, and the strict comparison keeps the earlier of two equal
            // end times.
            if (sourceId != null || currentListId != null) {
                for (programme in programmes) {
                    if (programme.endUnix > (latestProgramme.element?.endUnix ?: Long.MIN_VALUE)) {
                        latestProgramme.element = programme
                    }
                }
            }
            // reconcileChannel gets the current time in Unix seconds, matching the programme
            // fields, and its Int result is added to the caller's counter.
            currentSourceIndex.element += db.epgDao()
                .reconcileChannel(channelTvgId, programmes, System.currentTimeMillis() / 1000L)
            if (updateActiveSources) {
                // The source id comes from two lookups, channel to tvg id and then tvg id to
                // source. It is null when either map lacks the key.
                db.epgDao().setChannelSource(
                    EpgChannelSourceEntity(channelTvgId, feed.id, channelTvgIds[channelTvgId]?.let(tvgIdSourceIds::get))
                )
            }
        }
    }
}
