package app.addon.ui

import tv.mitalin.iptv.addon.AddonCollectionFolder
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

class AddonFolderCoroutine(
    private val activity: AddonsBrowseActivity,
    private val folder: AddonCollectionFolder
) {

    suspend fun resolve(): Any? {
        // Delegates to the activity's resolveFolderSources for this folder.
        return activity.resolveFolderSources(folder)
    }
}
