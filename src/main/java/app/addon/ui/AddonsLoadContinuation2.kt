package app.addon.ui

import kotlinx.coroutines.coroutineScope
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

/**
 * Runs AddonsBrowseListTask from index 0 inside coroutineScope, so load returns only after all its
 * child coroutines finish.
 */
class AddonsLoadContinuation2(
    private val items: List<*>,
    private val activity: AddonsBrowseActivity
) {
    suspend fun load(): Any? {
        return coroutineScope(AddonsBrowseListTask(items, 0, activity, null))
    }
}
