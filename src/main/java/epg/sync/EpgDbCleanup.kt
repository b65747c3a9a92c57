/*
 * Deletes all guide rows, then prunes channel sources; EpgClearDatabase runs it as its transaction
 * block.
 */
package epg.sync

import tv.mitalin.iptv.data.db.AppDatabase

class EpgDbCleanup(private val database: AppDatabase) : suspend () -> Unit {
  override suspend fun invoke(): Unit {
    database.epgDao().clearAll()
    database.epgDao().pruneChannelSources()
  }
}
