package app.search

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.search.SearchActivity
import java.util.HashSet
import java.util.Locale

/**
 * Searches live groups by title. For each eligible playlist the cached categories are scanned
 * (or, when none are cached, the categories found on the playlist's channels) and the group name
 * is matched against the query. Hidden groups are skipped, and so are locked groups unless the
 * parental unlock is still active.
 */
internal class GroupSearch(
    private val scope: CoroutineScope,
    private val query: String,
    private val activity: SearchActivity,
    private val playlistId: Long?,
    private val playlists: List<PlaylistEntity>,
    private val channels: List<Channel>,
    private val limit: Int,
) {
    suspend fun search(): List<MatchedGroup> {
        val sq = query.trim().lowercase(Locale.ROOT)
        if (sq.isEmpty()) return emptyList()
        // Locked groups are searchable while the parental unlock has not yet expired.
        val parental = SystemClock.elapsedRealtime() < IptvSettings.lastRefreshMillis
        val categoryStore = CatalogueCache(activity)
        val psStore = PlaylistSettingsStore(activity)
        val parentalControl = ParentalControl(activity)
        val out = ArrayList<MatchedGroup>()
        for (entity in playlists.filter { playlistId == null || it.id == playlistId }) {
            val ps = psStore.getSettings(entity.id)
            scope.coroutineContext.ensureActive()
            var categories =
                synchronized(activity.pendingHeaders) { activity.pendingHeaders[entity.id] }
            if (categories == null) {
                val expectedEpoch = activity.lastTickMillis
                categories = categoryStore.getCategories(entity.id) ?: emptyList()
                synchronized(activity.pendingHeaders) {
                    if (expectedEpoch == activity.lastTickMillis) {
                        activity.pendingHeaders.putIfAbsent(entity.id, categories)
                    }
                }
            }
            // Use the cached categories when present; else fall back to the categories found on
            // this playlist's channels, with blank ids grouped as "uncategorised".
            if (categories.isNotEmpty()) {
                for (cat in categories) {
                    if (cat.categoryId in ps.hiddenGroupIds) continue
                    if (!parental &&
                        parentalControl.isBlocked(
                            entity.id,
                            cat.categoryId
                        )
                    ) {
                        continue
                    }
                    if (cat.categoryName.lowercase(Locale.ROOT).contains(sq)) {
                        out += MatchedGroup(
                            entity.id,
                            cat.categoryId,
                            cat.categoryName,
                            entity.label
                        )
                    }
                }
            } else {
                val seen = HashSet<String>()
                for (ch in channels) {
                    if (ch.playlistId != entity.id) continue
                    val cid = ch.categoryId.ifBlank { "uncategorised" }
                    if (!seen.add(cid)) continue
                    if (cid in ps.hiddenGroupIds) continue
                    if (!parental && parentalControl.isBlocked(entity.id, cid)) continue
                    if (cid.lowercase(Locale.ROOT).contains(sq)) {
                        out += MatchedGroup(
                            entity.id,
                            cid,
                            cid,
                            entity.label,
                        )
                    }
                }
            }
        }
        return out.take(limit)
    }
}
