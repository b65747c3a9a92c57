package epg.sync

import android.content.Context
import androidx.work.ListenableWorker
import app.kotlin.MaintenanceFlags
import app.kotlin.SyncCoordinator
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.worker.EpgDedupWorker

internal class EpgDedupRunner(private val worker: EpgDedupWorker) {

  suspend fun CoroutineScope.run(): Any {
    if (MaintenanceFlags.paused) return ListenableWorker.Result.success()
    val database = AppDatabase.getInstance(worker.applicationContext)
    // Set inside the locked block and read after it, so the bulk sync is scheduled once the lock
    // is released.
    val tableWasRecreated = Ref.BooleanRef()
    LockUtil.withLock {
      val db = database.openHelper.writableDatabase
      db.execSQL("DROP TABLE IF EXISTS epg_programmes_dedup")
      val cursor = db.query("PRAGMA index_list(epg_programmes)")
      var hasUniqueIdx = false
      cursor.use {
        while (it.moveToNext()) {
          // Column 1 of index_list holds the index name.
          if (it.getString(1) == "index_epg_programmes_channel_start_end_unique") {
            hasUniqueIdx = true
            break
          }
        }
      }
      if (hasUniqueIdx) {
        db.execSQL(
          "CREATE INDEX IF NOT EXISTS index_epg_programmes_channel_start_end " +
          "ON epg_programmes (channelTvgId, startUnix, endUnix)"
        )
        return@withLock
      }
      val rowCount = db.query("SELECT COUNT(*) FROM epg_programmes").use {
        it.moveToFirst()
        it.getLong(0)
      }
      // Above one million rows the table is emptied and vacuumed rather than deduplicated, so
      // 1,200,000 rows take this path and later trigger a resync.
      if (rowCount > 1_000_000L) {
        db.execSQL("DELETE FROM epg_programmes")
        db.execSQL("VACUUM")
        tableWasRecreated.element = true
      } else {
        // Keeps the lowest rowid of each slot, so rowids 5, 9 and 12 for one slot leave only 5,
        // and the unique index below can then be built.
        db.execSQL(
          "DELETE FROM epg_programmes WHERE rowid NOT IN (SELECT MIN(rowid) FROM epg_programmes " +
          "GROUP BY channelTvgId, startUnix, endUnix)"
        )
      }
      db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_epg_programmes_channel_start_end_unique ON epg_programmes (channelTvgId, startUnix, endUnix)")
      db.execSQL("CREATE INDEX IF NOT EXISTS index_epg_programmes_channel_start_end ON epg_programmes (channelTvgId, startUnix, endUnix)")
    }
    worker.applicationContext
      .getSharedPreferences("epg_maintenance_prefs", Context.MODE_PRIVATE)
      .edit()
      .putBoolean("epg_dedup_v1_done", true)
      .apply()
    if (tableWasRecreated.element) {
      SyncCoordinator.scheduleEpgBulkSync(2, worker.applicationContext, false)
    }
    return ListenableWorker.Result.success()
  }
}
