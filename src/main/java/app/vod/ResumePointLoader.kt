/*
 * Looks up the resume point for contentId through the app database's resume DAO and returns
 * getResumePoint's result unchanged.
 */
package app.vod

import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity

class ResumePointLoader(
    private val activity: SeriesDetailActivity,
    private val contentId: String,
) {
    suspend fun load() = AppDatabase.getInstance(activity).resumeDao().getResumePoint(contentId)
}
