/*
 * Marks a series' episodes as finished or reset, both in the local resume database and on the
 * server. With resetOnly true, it upserts a resume row for each video in videoList and pushes
 * watched=true for ids that ServerIdCodec accepts. Otherwise it deletes the series' resume rows
 * and pushes watched=false for each of the activity's episodes. The DAO is fetched once and shared
 * by both branches.
 */
package app.addon.ui

import tv.mitalin.iptv.addon.AddonMetaFormat
import tv.mitalin.iptv.addon.MetaVideo
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.server.ServerIdCodec
import tv.mitalin.iptv.server.ServerRepository
import tv.mitalin.iptv.ui.addon.AddonDetailActivity

class SeriesResumeSyncJob(
    private val activity: AddonDetailActivity,
    private val resetOnly: Boolean,
    private val videoList: List<MetaVideo>,
    private val seriesKey: String
) {
    suspend operator fun invoke() {
        val resumeDao = AppDatabase.getInstance(activity).resumeDao()
        if (resetOnly) {
            // Store a finished resume entry per episode, then mark them watched on the server
            for (v3 in videoList) {
                val season = v3.season
                // Episode falls back to the video's number, then to 0 when both are null.
                val episode = v3.episode ?: v3.number ?: 0
                val contentId = "addon_series_" + v3.id
                // Epoch seconds, read anew for each video, so rows written in one pass may differ
                // by a second.
                val nowSec = System.currentTimeMillis() / 1000
                val addonInfo = AddonMetaFormat.metaLine(
                    v3.released ?: activity.metaDetail?.released,
                    activity.metaDetail?.year,
                    v3.runtime ?: activity.metaDetail?.runtime,
                    activity.metaDetail?.genres
                )
                val castLine = activity.metaDetail?.castNames?.takeIf { it.isNotEmpty() }
                    ?.let { "Cast: " + it.joinToString(", ") }
                val directorsLine = activity.metaDetail?.directorNames?.takeIf { it.isNotEmpty() }
                    ?.let { "Director: " + it.joinToString(", ") }
                // The row id uses the same "addon_series_" plus video id form that the other
                // branch deletes by exact id, so a later reset removes it.
                resumeDao.upsert(
                    ResumePlaybackEntity(
                        contentId,
                        activity.metaDetail?.name ?: activity.contentName,
                        1L,
                        1L,
                        nowSec,
                        "",
                        activity.fallbackPoster ?: v3.thumbnail,
                        activity.fallbackBackground,
                        activity.metaDetail?.imdbRating,
                        addonInfo,
                        castLine,
                        directorsLine,
                        v3.overview ?: v3.description ?: activity.metaDetail?.description,
                        activity.metaDetail?.logo,
                        season,
                        episode,
                        v3.thumbnail,
                        "series",
                        "series",
                        v3.id,
                        v3.displayName
                    )
                )
            }
            val repo = ServerRepository(activity)
            for (vm in videoList) {
                if (ServerIdCodec.isServerId(vm.id)) {
                    // runCatching discards any exception from the push, so a failure for one
                    // episode does not stop the loop over the rest.
                    runCatching { repo.pushWatchedStatus(vm.id, true) }
                }
            }
        } else {
            // Drop the series' resume entries and mark its episodes unwatched on the server
            val prefix = "addon_series_$seriesKey:"
            // Called with an empty second argument. The per-episode deletes below remove each
            // episode's row by exact id, whatever this call matched.
            resumeDao.deleteOtherUnfinishedForSeries(prefix, "")
            // This branch walks activity.episodes, not videoList, so it covers every episode the
            // activity holds.
            for (v in activity.episodes) resumeDao.deleteByContentId("addon_series_" + v.id)
            val repo1 = ServerRepository(activity)
            for (vm in activity.episodes) {
                if (ServerIdCodec.isServerId(vm.id)) {
                    // Same swallowed-failure loop as the first branch, but it pushes false and
                    // iterates the activity's episodes.
                    runCatching { repo1.pushWatchedStatus(vm.id, false) }
                }
            }
        }
    }
}
