/*
 * Acts as a callback for a library item, switched by kind. Kind 0 records which item was opened so
 * the list can restore focus, then opens AddonDetailActivity. Each extra prefers metadata from
 * AddonMetaCache and falls back to the fields stored on the library entity. Any other kind asks
 * for confirmation and then removes the item in a coroutine.
 */
package app.addon.ui

import android.content.Intent
import app.ui.DialogHelper
import tv.mitalin.iptv.addon.AddonMetaCache
import tv.mitalin.iptv.addon.AddonMetaFormat
import tv.mitalin.iptv.data.db.AddonLibraryEntity
import tv.mitalin.iptv.ui.addon.AddonDetailActivity
import tv.mitalin.iptv.ui.addon.AddonLibraryActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class AddonLibraryLambda(
    private val activity: AddonLibraryActivity,
    private val kind: Int
) : (AddonLibraryEntity) -> Unit {
    override fun invoke(item: AddonLibraryEntity) {
        when (kind) {
            0 -> {
                // Remember the opened item and its position in the adapter.
                activity.pendingRestore = true
                activity.focusedContentId = item.contentId
                // indexOfFirst returns -1 when the item is not in the adapter; focusedIndex then
                // keeps its previous value.
                val openedIndex = activity.adapter.items.indexOfFirst { it.contentId == item.contentId }
                if (openedIndex >= 0) {
                    activity.focusedIndex = openedIndex
                }
                // The cache is consulted only when both type and id are non-blank; otherwise all
                // display values come from the entity.
                val metaCached = if (!item.type.isNullOrBlank() && !item.id.isNullOrBlank())
                    AddonMetaCache.get(item.type, item.id) else null
                // Seven cached cast names become "Cast: " plus the first five, joined by ", ". An
                // empty cached list turns into null, so item.cast is used instead. If both are
                // absent, the extra is null.
                val castDisplay = metaCached?.castNames?.ifEmpty { null }
                    ?.let { "Cast: " + it.take(5).joinToString(", ") }
                    ?: item.cast?.let { "Cast: $it" }
                // Directors follow the same pattern but keep at most two names.
                val directorStr = metaCached?.directorNames?.takeIf { it.isNotEmpty() }
                    ?.let { "Director: " + it.take(2).joinToString(", ") }
                    ?: item.director?.let { "Director: $it" }
                val metaStr = if (metaCached != null) {
                    AddonMetaFormat.metaLine(metaCached.released, metaCached.year, metaCached.runtime, metaCached.genres)
                } else {
                    // The stored genres are one comma-separated string: "Drama, ,Crime" becomes
                    // ["Drama", "Crime"], and a null string gives an empty list.
                    val genreList = item.genres?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
                    AddonMetaFormat.metaLine(yearText = item.year, runtime = item.runtime, genres = genreList)
                }
                activity.startActivity(Intent(activity, AddonDetailActivity::class.java).apply {
                    putExtra("extra_addon_type", item.type)
                    putExtra("extra_addon_id", item.id)
                    putExtra("extra_addon_name", metaCached?.name ?: item.name)
                    putExtra("extra_addon_poster", metaCached?.poster ?: item.poster)
                    putExtra("extra_addon_background", metaCached?.background ?: item.background)
                    putExtra("extra_addon_logo", metaCached?.logo ?: item.logo)
                    putExtra("extra_addon_synopsis", metaCached?.description ?: item.description)
                    putExtra("extra_addon_cast", castDisplay)
                    putExtra("extra_addon_director", directorStr)
                    putExtra("extra_addon_rating", metaCached?.imdbRating ?: item.imdbRating)
                    putExtra("extra_addon_meta", metaStr)
                })
            }
            else -> {
                // Only index 1 ("Remove") acts; "Cancel" or any other index does nothing. The
                // anchor falls back to buttonAll when nothing has focus.
                DialogHelper.showChoiceDialog(
                    activity,
                    "Remove ${item.name}?",
                    listOf("Cancel", "Remove"),
                    0,
                    activity.currentFocus ?: activity.buttonAll
                ) { index, _ ->
                    if (index == 1) {
                        // The removal runs in the activity's lifecycleScope, so it is cancelled if
                        // the activity is destroyed first.
                        activity.lifecycleScope.launch { removeFromLibrary(item, activity) }
                    }
                }
            }
        }
    }
}
