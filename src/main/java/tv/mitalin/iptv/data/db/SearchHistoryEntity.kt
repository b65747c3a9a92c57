/*
 * Defines the Room row for one search-history entry.
 */
package tv.mitalin.iptv.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Queries with the same normalisedQuery share one row, while rawQuery keeps the form as entered.
 */
@Entity(tableName = "search_history")
data class SearchHistoryEntity(
    @PrimaryKey val normalisedQuery: String,
    val rawQuery: String,
    val lastUsedUnix: Long
)
