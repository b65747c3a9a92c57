/*
 * Checks, off the main thread, whether the preview is saved in the addon library under any of
 * three id forms, then binds the option to an add or remove action labelled to match.
 */
package app.addon.ui

import android.content.Context
import app.playlists.OptionHandle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.MetaDetail
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.addon.addonContentId
import tv.mitalin.iptv.data.db.AppDatabase

/**
 * Looks up whether [preview] is in the library and binds [messageHost] to the
 * matching add or remove action.
 */
internal suspend fun checkAddonLibraryStatus(
    preview: MetaPreview,
    mediaId: String,
    contextTarget: ContentMenuBuilder,
    messageHost: OptionHandle,
    metaDetail: MetaDetail?,
) {
    val contentId = addonContentId(preview.type, mediaId)
    val profileName = contextTarget.context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
        .getString("active_profile", "Default") ?: "Default"
    // The preview counts as saved if any of three ids is stored: the derived content id, the bare
    // preview id, or the stremio-prefixed form. The checks short-circuit, so later lookups run
    // only when earlier ones miss.
    val isSaved = withContext(Dispatchers.IO) {
        val db = AppDatabase.getInstance(contextTarget.context)
        db.addonLibraryDao().contains(contentId) ||
            db.addonLibraryDao().contains(preview.id) ||
            db.addonLibraryDao().contains("stremio:${preview.type}:${preview.id}")
    }
    val accent = if (isSaved) R.string.detail_remove_from_library else R.string.detail_add_to_library
    // The action captures isSaved and contentId from this lookup, so the toggle acts on the state
    // read here, not on the state when the option is chosen.
    messageHost.setAction({
        contextTarget.toggleLibrary(preview, contentId, isSaved)
    }, contextTarget.context.getString(accent))
}
