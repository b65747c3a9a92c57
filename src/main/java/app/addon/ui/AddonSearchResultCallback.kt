/*
 * Handles click and selection events from the addon search screen, choosing the action by an
 * integer kind fixed at construction. Result and poster events open the detail screen or the
 * preview menu. KIND_OPEN_STREAMS builds the streams-screen intent straight from the preview, and
 * any kind not listed puts the argument into the search box as query text. Because the callback is
 * typed (Any?) -> Unit, each branch casts its argument, so the caller must pair each kind with the
 * matching value type.
 */
package app.addon.ui

import android.content.Intent
import tv.mitalin.iptv.addon.AddonMetaFormat
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.addon.stripSeriesEpisodeSuffix
import tv.mitalin.iptv.ui.addon.AddonSearchActivity
import tv.mitalin.iptv.ui.addon.AddonStreamsActivity

class AddonSearchResultCallback(
    val activity: AddonSearchActivity,
    val kind: Int,
) : (Any?) -> Unit {
    /**
     * The casts in each branch are unchecked at compile time: passing a value of the wrong type
     * for the kind throws ClassCastException.
     */
    override fun invoke(t: Any?) {
        when (kind) {
            KIND_OPEN_DETAIL -> {
                val preview = t as MetaPreview
                AddonSearchActivity.openDetail(activity, preview)
            }

            KIND_OPEN_STREAMS -> {
                val preview = t as MetaPreview
                // Any type that isSeriesType accepts is sent as the literal "series"; other types
                // pass through unchanged. The normalized value is also what decides the series
                // flag on the meta id below.
                val mediaType = if (AddonSearchActivity.isSeriesType(preview.type)) "series" else preview.type
                activity.startActivity(
                    Intent(activity, AddonStreamsActivity::class.java).apply {
                        putExtra("extra_addon_force_manual", true)
                        putExtra("extra_addon_type", mediaType)
                        putExtra("extra_addon_id", preview.id)
                        putExtra("extra_addon_meta_id", stripSeriesEpisodeSuffix(preview.id, AddonSearchActivity.isSeriesType(mediaType)))
                        putExtra("extra_addon_name", preview.name)
                        putExtra("extra_addon_poster", preview.poster)
                        putExtra("extra_addon_background", preview.background)
                        putExtra("extra_addon_logo", preview.logo)
                        putExtra("extra_addon_rating", preview.imdbRating)
                        putExtra("extra_addon_meta", AddonMetaFormat.metaLine(preview.released, preview.year, preview.runtime, preview.genres))
                        // An empty list sends a null extra rather than a bare label; for example
                        // castNames ["A", "B"] becomes "Cast: A, B". The director line follows the
                        // same rule.
                        putExtra("extra_addon_cast", preview.castNames.takeIf { it.isNotEmpty() }?.let { "Cast: " + it.joinToString(", ") })
                        putExtra("extra_addon_director", preview.directorNames.takeIf { it.isNotEmpty() }?.let { "Director: " + it.joinToString(", ") })
                        putExtra("extra_addon_synopsis", preview.description)
                    },
                )
            }

            KIND_POSTER_CLICK -> {
                // Poster events carry a BrowseItem, and only a CatalogItem has a preview, so any
                // other BrowseItem subtype is silently ignored here.
                val item = t as BrowseItem
                (item as? CatalogItem)?.let { AddonSearchActivity.openDetail(activity, it.preview) }
            }

            KIND_POSTER_LONG_CLICK -> {
                val item = t as BrowseItem
                (item as? CatalogItem)?.let { activity.sourceLoader?.showPreviewMenu(it.preview) }
            }

            KIND_RESULT_CLICK -> {
                val preview = t as MetaPreview
                AddonSearchActivity.openDetail(activity, preview)
            }

            KIND_RESULT_LONG_CLICK -> {
                val preview = t as MetaPreview
                activity.sourceLoader?.showPreviewMenu(preview)
            }

            else -> {
                // Every kind outside 0 to 5 lands here and must carry a String.
                val query = t as String
                activity.setSearchText(query)
            }
        }
    }

    /**
     * These constants are private, so callers pass the kind as a bare Int that must match one of
     * these values.
     */
    private companion object {
        const val KIND_OPEN_DETAIL = 0
        const val KIND_OPEN_STREAMS = 1
        const val KIND_POSTER_CLICK = 2
        const val KIND_POSTER_LONG_CLICK = 3
        const val KIND_RESULT_CLICK = 4
        const val KIND_RESULT_LONG_CLICK = 5
    }
}
