/*
 * Trims the query, upserts it under the given key with the current time in whole epoch seconds,
 * then asks the DAO to prune the stored history.
 */
package app.search

import tv.mitalin.iptv.data.db.SearchHistoryDao
import tv.mitalin.iptv.data.db.SearchHistoryEntity

internal class SaveSearchHistory(
    private val dao: SearchHistoryDao,
    private val historyKey: String,
    private val queryText: String
) { 
    suspend fun run() {
val q = queryText.trim()
        dao.upsert(SearchHistoryEntity(
            historyKey, 
            q, 
            System.currentTimeMillis() / 1000
))
        dao.pruneToLimit()
}
}
