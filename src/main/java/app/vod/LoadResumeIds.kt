/*
 * Collects the contentId of every resume row from the activity's database into a set, dropping
 * duplicates.
 */
package app.vod

import tv.mitalin.iptv.ui.vod.VodBrowseActivity

private class LoadResumeIds(
    private val activity: VodBrowseActivity
) {

    suspend fun run(): Set<String> =
        activity.db.resumeDao().getAll()
            .map { it.contentId }
            .toSet()
}
