/*
 * Fills in the missing title, artwork, rating and episode details of one resume row from addon
 * metadata, then saves the merged row or stashes it. The semaphore limits how many of these run at
 * once: a permit is taken first and returned in finally on every exit. Metadata comes from the
 * shared cache, or else from a fetch limited to eight seconds. The counter and the flag are shared
 * across calls, so the browse screen's auto refresh is scheduled at most once until the flag is
 * reset.
 */
package app.addon.ui

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import tv.mitalin.iptv.addon.AddonMetaCache
import tv.mitalin.iptv.data.db.ResumeDao
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

suspend fun resumeMetaUpdater(
    scope: Semaphore,
    item: ResumeItem,
    forceRefresh: Boolean,
    activity: AddonsBrowseActivity,
    resumeDao: ResumeDao,
    addonId: String,
    attemptCounter: AtomicInteger,
    inFlight: AtomicBoolean
) {
    scope.acquire()
    try {
        // Derive metadata identifiers from the persisted row.
        val rawId = item.entity.addonId?.takeIf { !it.isNullOrBlank() }
            ?: item.entity.contentId
                .removePrefix("addon_series_")
                .removePrefix("addon_movie_")
        // Strips two trailing numeric segments, so "abc:2:5" becomes "abc", while a single segment
        // such as "abc:2" is kept.
        val metaId = rawId.replace(Regex(":\\d+:\\d+$"), "")
        // The type falls back to the addon type, then the content type, and then to "series" only
        // when a season is stored.
        val metaType = item.entity.addonType
            ?: item.entity.contentType
            ?: if (item.entity.season != null) "series" else "movie"

        // A title needs enrichment when it is blank or still looks like a raw id.
        val titleIsAddonId = item.entity.title.isBlank() ||
            item.entity.title.equals(metaId, ignoreCase = true) ||
            item.entity.title.equals(item.entity.addonId ?: "", ignoreCase = true) ||
            item.entity.title.equals(item.entity.contentId, ignoreCase = true) ||
            item.entity.title.startsWith("addon_", ignoreCase = true) ||
            Regex("^tt\\d+.*", RegexOption.IGNORE_CASE).matches(item.entity.title)
        // Force refresh alone triggers a fetch only when both the background and the episode
        // thumbnail are blank; an id-like title or a blank poster always triggers one.
        val needsMeta = (forceRefresh &&
            item.entity.backgroundUrl.isNullOrBlank() &&
            item.entity.episodeThumbnailUrl.isNullOrBlank()) ||
            titleIsAddonId ||
            item.entity.posterUrl.isNullOrBlank()
        if (!needsMeta) return
        if (metaId.isBlank()) return

        // Reuse the cache first; fetch on a miss, bounded to 8 seconds.
        var detail = AddonMetaCache.get(metaType, metaId)
        if (detail == null) {
            // On timeout, withTimeout throws, so nothing is written and finally still releases the
            // permit.
            detail = withTimeout(8000L) { fetchMeta(activity, metaId, metaType) }
        }
        val meta = detail ?: return

        // An episode match needs both a season and an episode number; otherwise the episode fields
        // keep their stored values.
        val video = if (metaType == "series" && item.entity.season != null && item.entity.episodeNum != null) {
            meta.videos?.firstOrNull { it.season == item.entity.season && it.episode == item.entity.episodeNum }
        } else null

        // Stored non-blank values always win and metadata only fills the gaps; the synopsis
        // prefers the episode overview over the show description.
        val updated = item.entity.copy(
            // Replace an id-shaped title with the resolved show name.
            title = when {
                titleIsAddonId && !meta.name.isNullOrBlank() -> meta.name
                else -> item.entity.title
            },
            posterUrl = item.entity.posterUrl?.takeIf { !it.isNullOrBlank() } ?: meta.poster,
            backgroundUrl = item.entity.backgroundUrl?.takeIf { !it.isNullOrBlank() } ?: meta.background,
            logoUrl = item.entity.logoUrl?.takeIf { !it.isNullOrBlank() } ?: meta.logo,
            rating = item.entity.rating?.takeIf { !it.isNullOrBlank() } ?: meta.imdbRating,
            episodeTitle = item.entity.episodeTitle?.takeIf { !it.isNullOrBlank() } ?: video?.title,
            episodeThumbnailUrl = item.entity.episodeThumbnailUrl?.takeIf { !it.isNullOrBlank() } ?: video?.thumbnail,
            synopsis = item.entity.synopsis?.takeIf { !it.isNullOrBlank() }
                ?: video?.overview ?: meta.description
        )
        // An equal copy means the metadata added nothing, so there is no write and the counter is
        // not bumped.
        if (updated == item.entity) {
            return
        } else if (activity.excludedKeys.contains(item.entity.contentId)) {
            // Excluded row: stash the update instead of writing it.
            // The stash is cleared once it reaches 64 entries.
            if (activity.pendingRowsByKey.size >= 64) activity.pendingRowsByKey.clear()
            // The key joins the addon id and the content id, so a later update for the same row
            // replaces the earlier one.
            activity.pendingRowsByKey[addonId + ":" + item.entity.contentId] = updated
        } else {
            resumeDao.upsert(updated)
        }

        // Once three rows were processed, run the follow-up once on the main thread.
        if (attemptCounter.incrementAndGet() >= 3 && inFlight.compareAndSet(false, true)) {
            withContext(Dispatchers.Main) {
                activity.scheduleAutoRefresh()
            }
        }
    } finally {
        scope.release()
    }
}
