/*
 * Records whether a series episode has been watched, in the local resume table and, for episodes
 * whose id is a server id, on the server. If it is unwatched, its resume row is deleted. If it is
 * watched, a row with position and duration both 1 is upserted and other series rows are cleared
 * through the DAO. The next episode in the activity's list is then queued with zero progress.
 * Display fields come from the activity's detail, falling back to activity fields and the
 * episode's own data. The server push runs last in both branches.
 */
package app.addon.ui

import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.addon.AddonMetaFormat
import tv.mitalin.iptv.addon.MetaVideo
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.server.ServerIdCodec
import tv.mitalin.iptv.server.ServerRepository
import tv.mitalin.iptv.ui.addon.AddonDetailActivity

/**
 * Holds one episode's identity and its watched flag; every other value is read from the activity
 * when save runs.
 */
class SeriesResumeSaver(
    private val activity: AddonDetailActivity,
    private val video: MetaVideo,
    private val seasonNumber: Int,
    private val watched: Boolean,
    private val contentId: String,
    private val seriesId: String,
    private val episodeNumber: Int
) {


    /**
     * Because this is a member extension on CoroutineScope, a plain this means the scope, so each
     * field is reached through this@SeriesResumeSaver; callers need both a saver and a scope in
     * context.
     */
    suspend fun CoroutineScope.save() {
        val resumeDao = AppDatabase.getInstance(this@SeriesResumeSaver.activity).resumeDao()
        // The unwatched path only deletes this episode's row and never queues the next episode.
        if (!this@SeriesResumeSaver.watched) {
            resumeDao.deleteByContentId(this@SeriesResumeSaver.contentId)
        } else {
            val owner = this@SeriesResumeSaver.activity
            val detail = owner.detail
            // Fallbacks run left to right: title uses detail.name, else contentName; synopsis uses
            // overview, then description, then the series description. Cast and director become
            // null for an empty list, and ["A","B"] becomes "Cast: A, B". updatedAtUnix is in
            // seconds, so 1700000000500 ms stores 1700000000.
            resumeDao.upsert(
                ResumePlaybackEntity(
                    contentId = this@SeriesResumeSaver.contentId,
                    title = detail?.name ?: this@SeriesResumeSaver.activity.contentName,
                    positionMs = 1L,
                    durationMs = 1L,
                    updatedAtUnix = System.currentTimeMillis() / 1000,
                    streamUrl = "",
                    posterUrl = owner.fallbackPoster ?: this@SeriesResumeSaver.video.thumbnail,
                    backgroundUrl = this@SeriesResumeSaver.activity.fallbackBackground,
                    rating = this@SeriesResumeSaver.activity.detail?.imdbRating,
                    meta = AddonMetaFormat.metaLine(
                        this@SeriesResumeSaver.video.released ?: this@SeriesResumeSaver.activity.detail?.released,
                        this@SeriesResumeSaver.activity.detail?.year,
                        this@SeriesResumeSaver.video.runtime ?: this@SeriesResumeSaver.activity.detail?.runtime,
                        this@SeriesResumeSaver.activity.detail?.genres
                    ),
                    cast = this@SeriesResumeSaver.activity.detail?.castNames?.takeIf { it.isNotEmpty() }?.let { "Cast: " + it.joinToString(", ") },
                    director = this@SeriesResumeSaver.activity.detail?.directorNames?.takeIf { it.isNotEmpty() }?.let { "Director: " + it.joinToString(", ") },
                    synopsis = this@SeriesResumeSaver.video.overview ?: this@SeriesResumeSaver.video.description ?: this@SeriesResumeSaver.activity.detail?.description,
                    logoUrl = this@SeriesResumeSaver.activity.detail?.logo,
                    season = this@SeriesResumeSaver.video.season ?: this@SeriesResumeSaver.seasonNumber,
                    episodeNum = this@SeriesResumeSaver.episodeNumber,
                    episodeThumbnailUrl = this@SeriesResumeSaver.video.thumbnail,
                    contentType = "series",
                    addonType = "series",
                    addonId = this@SeriesResumeSaver.video.id,
                    episodeTitle = this@SeriesResumeSaver.video.displayName
                )
            )
            // A seriesId of tt1 builds the prefix addon_series_tt1: with a trailing colon. That
            // prefix is passed along with this episode's contentId, after the upsert above has
            // written its row.
            val delegateContentId = "addon_series_${this@SeriesResumeSaver.seriesId}:";
            resumeDao.deleteOtherUnfinishedForSeries(delegateContentId, this@SeriesResumeSaver.contentId);
            // Queue the following episode with zero progress
            val index = this@SeriesResumeSaver.activity.episodes.indexOfFirst { it.id == this@SeriesResumeSaver.video.id }
            // Nothing is queued when the current episode is not in the list (index -1) or is the
            // last one: with 5 episodes and index 4, 5 < 5 fails.
            if (index >= 0 && index + 1 < this@SeriesResumeSaver.activity.episodes.size) {
                val next = this@SeriesResumeSaver.activity.episodes[index + 1]
                // A next episode that has not aired yet is skipped, so the queue never gets an
                // entry ahead of its release.
                if (!this@SeriesResumeSaver.activity.isNotYetAired(next)) {
                    // This id is built from next.id alone, not from seriesId, unlike the prefix
                    // passed to deleteOtherUnfinishedForSeries.
                    val nextContentId = "addon_series_" + next.id
                    val nextOwner = this@SeriesResumeSaver.activity
                    // Unlike the current row, season is taken as next.season with no fallback to
                    // seasonNumber, so it may be null.
                    val nextDetail = nextOwner.detail
                    // Zero position and duration make this a not-started entry; a missing episode
                    // number falls back to number, then 0. A next episode already watched keeps its row.
                    if (resumeDao.getResumePoint(nextContentId)?.isFinishedMark() != true) resumeDao.upsert(
                        ResumePlaybackEntity(
                            contentId = nextContentId,
                            title = nextDetail?.name ?: this@SeriesResumeSaver.activity.contentName,
                            positionMs = 0L,
                            durationMs = 0L,
                            updatedAtUnix = System.currentTimeMillis() / 1000,
                            streamUrl = "",
                            posterUrl = nextOwner.fallbackPoster ?: next.thumbnail,
                            backgroundUrl = this@SeriesResumeSaver.activity.fallbackBackground,
                            rating = this@SeriesResumeSaver.activity.detail?.imdbRating,
                            meta = AddonMetaFormat.metaLine(next.released ?: this@SeriesResumeSaver.activity.detail?.released, this@SeriesResumeSaver.activity.detail?.year, next.runtime ?: this@SeriesResumeSaver.activity.detail?.runtime, this@SeriesResumeSaver.activity.detail?.genres),
                            cast = this@SeriesResumeSaver.activity.detail?.castNames?.takeIf { it.isNotEmpty() }?.let { "Cast: " + it.joinToString(", ") },
                            director = this@SeriesResumeSaver.activity.detail?.directorNames?.takeIf { it.isNotEmpty() }?.let { "Director: " + it.joinToString(", ") },
                            synopsis = next.overview ?: next.description ?: this@SeriesResumeSaver.activity.detail?.description,
                            logoUrl = this@SeriesResumeSaver.activity.detail?.logo,
                            season = next.season,
                            episodeNum = next.episode ?: next.number ?: 0,
                            episodeThumbnailUrl = next.thumbnail,
                            contentType = "series",
                            addonType = "series",
                            addonId = next.id,
                            episodeTitle = next.displayName
                        )
                    )
                }
            }
        }
        // This runs for both watched and unwatched saves, after the local changes are done.
        if (ServerIdCodec.isServerId(this@SeriesResumeSaver.video.id)) {
            // Any exception from the push is caught and dropped, so a failed server call leaves
            // the local resume table as already written.
            runCatching {
                // A new ServerRepository is built from the activity on every push.
                ServerRepository(this@SeriesResumeSaver.activity).pushWatchedStatus(this@SeriesResumeSaver.video.id, this@SeriesResumeSaver.watched)
            }
        }
    }

}
