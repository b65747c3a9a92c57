/*
 * Works out whether an addon item is in the user's library and sets a menu button to add it or to
 * remove it. The active profile name is read from shared preferences, falling back to "Default",
 * and passed as the profile for the library check. That check runs on the IO dispatcher.
 */
package app.addon.ui

import android.content.Context
import app.dispatch.DialogButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.MetaDetail
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.addon.addonContentId

suspend fun ContentMenuBuilder.addonContentStatusTask(
    mediaType: MetaPreview,
    syncId: String,
    item: DialogButton,
    meta: MetaDetail?
) {
    val contentId = addonContentId(mediaType.type, syncId)
    val ctx = context
    val prefs = ctx.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
    val profileId = prefs.getString("active_profile", "Default") ?: "Default"

    val isInLibrary = withContext(Dispatchers.IO) {
        addonLibraryCheck(profileId, contentId, syncId, mediaType, meta)
    }

    val label = if (isInLibrary) ctx.getString(com.app.iptvlauncher.R.string.remove_from_library) else ctx.getString(com.app.iptvlauncher.R.string.add_to_library)
    // The action captures the state from when the menu was built, so it toggles from that state
    // even if the library changes before the button is pressed.
    item.setAction({ addonContentStatusLambda(mediaType, contentId, isInLibrary) }, label)
}
