package app.vod

import tv.mitalin.iptv.ui.vod.VodBrowseActivity

/**
 * Loads the content ids of all saved resume points.
 */
internal suspend fun loadResumeContentIds(activity: VodBrowseActivity): List<String> {
    // Several resume points can share a content id. Duplicates are dropped and first-seen order is
    // kept.
    return activity.db.resumeDao().getAll()
        .map { it.contentId }
        .distinct()
}
