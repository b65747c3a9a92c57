/*
 * Builds category picker options across all playlists, pairing a "playlistId:categoryId" key with
 * a "label: categoryName" display string for each cached category.
 */
package app.settings

import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

internal class CategoryOptionsLoader(private val activity: SettingsHubActivity) : suspend () -> Any? {
    /**
     * Playlists come in the DAO's ordered listing, and a playlist whose getCategories returns null
     * adds nothing; e.g. playlists 3 and 7 that both have category 12 give keys "3:12" and "7:12".
     */
    override suspend operator fun invoke(): List<Pair<String, String>> =
            activity.database.playlistDao().getAllOrdered().flatMap { entity ->
                CatalogueCache(activity)
                        .getCategories(entity.id)
                        ?.map {
                            "${entity.id}:${it.categoryId}" to
                                    "${entity.label}: ${it.categoryName}"
                        }
                        .orEmpty()
            }
}
