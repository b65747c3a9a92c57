/*
 * Acts on a choice from a two-entry menu for a catalog preview: entry 0 opens the item, and entry
 * 1 adds it to or removes it from the saved list. The saving work runs in a coroutine on the IO
 * dispatcher in the activity's lifecycle scope. Removal deletes list rows under both the item and
 * the series content ids, plus the library row. Adding remembers the stream source, then upserts
 * one list row and one library row. Either way, the account sync manager is told the library
 * changed. Any other index does nothing.
 */
package app.vod

import androidx.lifecycle.lifecycleScope
import app.addon.ui.CatalogItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.CatalogItem as StreamSource
import tv.mitalin.iptv.data.db.AddonLibraryEntity
import tv.mitalin.iptv.data.db.MyListEntity
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

class SaveMetaPreviewLambda(
    private val activity: VodBrowseActivity,
    private val preview: MetaPreview,
    private val removing: Boolean,
    private val contentId: String,
    private val seriesContentId: String,
    private val itemIdText: String,
    private val streamSource: StreamSource?,
    private val isSeries: Boolean
) : Function1<Int, Unit> {
    // Index 0 opens the item, index 1 adds it to or removes it from the list
    override fun invoke(index: Int) {
        if (index == 0) {
            // The preview is wrapped as a catalog item and handled as if its row were clicked.
            VodBrowseActivity.handleRowClick(activity, CatalogItem(preview))
            return
        }
        if (index == 1) {
            activity.lifecycleScope.launch(Dispatchers.IO) {
                if (removing) {
                    activity.db.myListDao().deleteByContentId(contentId)
                    // The series content id is cleared as well, so a list row stored under either
                    // id is gone.
                    activity.db.myListDao().deleteByContentId(seriesContentId)
                    activity.db.addonLibraryDao().deleteByContentId(contentId)
                } else {
                    val now = System.currentTimeMillis()
                    // A non-numeric id text such as "abc" gives item id 0.
                    val itemId = itemIdText.toIntOrNull() ?: 0
                    val playlistId = activity.playlistId
                    // Nothing is remembered without a stream source; the module falls back to
                    // "series" or "vod" when the activity has no active source.
                    streamSource?.let {
                        ChannelHelper.rememberSource(
                            context = activity,
                            profileId = playlistId,
                            isVod = isSeries,
                            credentials = it,
                            module = activity.activeSource?.module
                                ?: if (isSeries) "series" else "vod"
                        )
                    }
                    val mediaType = if (isSeries) "series" else "vod"
                    // addedAt is stored in seconds in both rows.
                    activity.db.myListDao().upsert(
                        MyListEntity(
                            contentId = contentId,
                            title = preview.name,
                            kind = mediaType,
                            itemId = itemId,
                            playlistId = playlistId,
                            posterUrl = preview.poster,
                            addedAtUnix = now / 1000
                        )
                    )
                    // The library row uses "movie" rather than "vod" for non-series items, and a
                    // cast or director list that joins to a blank string is stored as null.
                    activity.db.addonLibraryDao().upsert(
                        AddonLibraryEntity(
                            contentId = contentId,
                            type = if (!isSeries) "movie" else "series",
                            id = preview.id,
                            name = preview.name,
                            poster = preview.poster,
                            background = preview.background,
                            logo = preview.logo,
                            description = preview.description,
                            year = preview.year,
                            imdbRating = preview.imdbRating,
                            genres = preview.genres?.joinToString(", "),
                            cast = preview.castNames.joinToString(", ").let { if (!it.isBlank()) it else null },
                            director = preview.directorNames.joinToString(", ").let { if (!it.isBlank()) it else null },
                            runtime = preview.runtime,
                            addedAtUnix = now / 1000
                        )
                    )
                }
                // Runs after either branch, still on the IO dispatcher.
                AccountSyncManager.onLibraryChanged(activity)
            }
        }
    }
}
