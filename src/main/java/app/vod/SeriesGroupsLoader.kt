/*
 * Loads the series groups through the activity's class-level loader, then hands them to its
 * category adapter.
 */
package app.vod

import tv.mitalin.iptv.ui.vod.SeriesBrowseActivity

class SeriesGroupsLoader(
    val seriesBrowseActivity: SeriesBrowseActivity
) {

    suspend fun run() {
        val categoryAdapter = seriesBrowseActivity.categoryAdapter
        val groups = SeriesBrowseActivity.loadSeriesGroups(seriesBrowseActivity)
        categoryAdapter.submitCategories(groups)
    }
}
