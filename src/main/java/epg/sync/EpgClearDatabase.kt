/*
 * Clears the guide tables in one Room transaction through EpgDbCleanup, and only after that
 * transaction returns tells EpgSearchQueries the guide was cleared.
 */
package epg.sync

import android.content.Context
import androidx.room.withTransaction
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgSearchQueries

class EpgClearDatabase(private val appContext: Context) : suspend () -> Unit {
  override suspend fun invoke() {
    val database = AppDatabase.getInstance(appContext)
    database.withTransaction(EpgDbCleanup(database))
    EpgSearchQueries.onGuideCleared(appContext)
  }
}
