/*
 * Upserts or deletes a ResumePlaybackEntity through the resume DAO, with the key from
 * buildStorageKey, so both paths address the same row.
 */
package app.vod

import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.data.model.VodStream
import tv.mitalin.iptv.ui.vod.VodDetailActivity

// Adds the movie to the resume list, or removes it from there.
suspend fun VodResumeSaver(activity: VodDetailActivity, streamArg: VodStream, addToList: Boolean) {
    val dao = AppDatabase.getInstance(activity).resumeDao()
    val contentKey = activity.buildStorageKey(streamArg)
    if (addToList) {
        val d = activity.detail
        val containerExt = "movie"
        // Position and duration are both 1 ms, and updatedAt is in seconds. Each display field
        // prefers the loaded detail and falls back to the stream's value when the detail or its
        // field is null.
        dao.upsert(ResumePlaybackEntity(
            contentId = contentKey, title = streamArg.name, positionMs = 1L, durationMs = 1L,
            updatedAt = System.currentTimeMillis() / 1000, streamUrl = "",
            cover = d?.posterUrl ?: streamArg.posterUrl, backdrop = d?.backdropUrl ?: streamArg.backdropUrl,
            rating = VodDetailActivity.formatRating(d?.rating ?: streamArg.rating),
            synopsis = d?.synopsis ?: streamArg.synopsis, streamType = containerExt, episodeCount = containerExt,
            sourceUrl = activity.buildStreamKey(streamArg)
        ))
    } else dao.deleteByContentId(contentKey)
}
