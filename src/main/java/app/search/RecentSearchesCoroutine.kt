package app.search

import tv.mitalin.iptv.data.db.SearchHistoryDao

/**
 * Raw queries of the recent search history.
 */
class RecentSearchesCoroutine(private val historyDao: SearchHistoryDao) {

    suspend fun run(): List<String> {
        // Order and count are exactly as getRecent returns them. Only the raw query text is kept.
        return historyDao.getRecent().map { it.rawQuery }
    }
}
