package app.addon.ui

import tv.mitalin.iptv.addon.AddonMetaFormat
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.server.ServerIdCodec
import tv.mitalin.iptv.server.ServerRepository
import tv.mitalin.iptv.ui.addon.AddonDetailActivity

/**
 * Persists the watched / unwatched status set from the addon detail page.
 *
 * - **Watched** — upserts a completed `ResumePlaybackEntity` with title /
 *   artwork copied from the loaded [tv.mitalin.iptv.addon.MetaDetail].
 * - **Unwatched** — removes any matching entity by its contentId.
 *
 * When the activity's content id is a server id, the status is also pushed
 * to the server via [ServerRepository]. Failures of that push are ignored;
 * the local write stays in place.
 */
class WatchedStatusSaver(
    private val contentId: String,
    private val contentType: String,
    private val addonId: String,
    private val activity: AddonDetailActivity,
    private val watched: Boolean,
) {
    /**
     * Runs the local database write first, then the optional server push, so a failed push never
     * undoes the local status.
     */
    suspend fun save() {
        val db = AppDatabase.getInstance(activity)
        val dao = db.resumeDao()
        if (watched) {
            // Epoch seconds, not milliseconds.
            val now = System.currentTimeMillis() / 1000
            val detail = activity.detail
            // Position and duration are both 1, so the entry reads as fully played. When detail is
            // null, the copied text fields stay null.
            val entity =
                ResumePlaybackEntity(
                    contentId = contentId,
                    title = detail?.name ?: activity.contentName,
                    contentType = contentType,
                    positionMs = 1,
                    durationMs = 1,
                    updatedAtUnix = now,
                    streamUrl = "",
                    addonId = addonId,
                    backgroundUrl = activity.fallbackBackground,
                    rating = detail?.imdbRating,
                    meta =
                        AddonMetaFormat.metaLine(
                            detail?.released,
                            detail?.year,
                            detail?.runtime,
                            detail?.genres,
                        ),
                    cast = detail?.castNames?.takeIf { it.isNotEmpty() }?.joinToString(", ")?.let { "Cast: " + it },
                    director = detail?.directorNames?.takeIf { it.isNotEmpty() }?.joinToString(
                        ", ",
                    )?.let { "Director: " + it },
                    synopsis = detail?.description,
                    logoUrl = detail?.logo,
                    posterUrl = detail?.poster ?: activity.fallbackPoster,
                    addonType = activity.contentType,
                )
            dao.upsert(entity)
        } else {
            // Deletes by the constructor's contentId. This does nothing when no entry exists.
            dao.deleteByContentId(contentId)
        }
        // Mirror the local set/unset to the server when the detail came from a
        // server item. Best-effort; failures are ignored.
        if (ServerIdCodec.isServerId(activity.contentId)) {
            // Swallows any exception from the push, so save() does not fail because of the server.
            runCatching {
                ServerRepository(activity).pushWatchedStatus(activity.contentId, watched)
            }
        }
    }
}
