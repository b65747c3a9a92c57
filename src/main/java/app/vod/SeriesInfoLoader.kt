/*
 * Fetches detail for one series through MetaLookup, backed by a CatalogueCache built on the
 * activity, then fills the activity's title, rating, meta line, cast, director, synopsis and
 * backdrop. Each field takes the fetched value and falls back to the same field on the passed
 * SeriesItem.
 */
package app.vod

import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.model.SeriesItem
import tv.mitalin.iptv.ui.vod.SeriesBrowseActivity

class SeriesInfoLoader(
    val seriesBrowseActivity: SeriesBrowseActivity,
    val playlist: Long,
    val seriesItem: SeriesItem,
    val genre: String?
) {
    suspend fun run() {
        val cacheRepository = CatalogueCache(seriesBrowseActivity)
        val seriesId = seriesItem.seriesId
        val seriesName = seriesItem.name
        val posterUrl = seriesItem.posterUrl

        val info = MetaLookup.fetchSeriesDetail(
            cacheRepository,
            null,
            playlist,
            seriesId,
            seriesName,
            posterUrl,
            seriesItem
        )

        // The activity may have closed while the fetch was suspended, so a late result is dropped
        // rather than written into dead views.
        if (!seriesBrowseActivity.isFinishing && !seriesBrowseActivity.isDestroyed) {
            seriesBrowseActivity.textTitle.text = info.name ?: seriesItem.name

            seriesBrowseActivity.setRating(info.rating ?: seriesItem.rating)
            val year = info.year ?: seriesItem.year
            // A runtime of zero or less counts as missing; the chosen minutes are multiplied by
            // 60, so 45 becomes 2700 before buildMetaLine sees it.
            val runTime = (if (info.runtime > 0) {
                info.runtime
            } else {
                seriesItem.runtime
            }) * 60
            val seriesGenre = info.genre ?: seriesItem.genre
            seriesBrowseActivity.textMeta.text =
                SeriesBrowseActivity.buildMetaLine(year, runTime, seriesGenre)

            val cast = info.cast ?: seriesItem.cast
            // A null or blank cast clears the text instead of showing a bare label.
            seriesBrowseActivity.textCast.text = if (cast != null && !cast.isBlank()) {
                "Cast: $cast"
            } else {
                ""
            }

            val director = info.director ?: seriesItem.director
            seriesBrowseActivity.textDirector.text = if (director != null && !director.isBlank()) {
                "Director: $director"
            } else {
                ""
            }

            seriesBrowseActivity.textSynopsis.text = info.plot ?: seriesItem.plot
            seriesBrowseActivity.setBackdrop(
                info.backdropUrl ?: seriesItem.backdropUrl,
                genre
            )
        }
    }
}
