package app.addon.ui

import kotlinx.coroutines.coroutineScope
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

/**
 * Runs AddonsLoadBlock from index 0 inside coroutineScope, so load returns only after all its
 * child coroutines finish.
 */
class FirstPageCatalogsLoader(
    private val items: List<*>,
    private val activity: AddonsBrowseActivity
) {
    suspend fun load(): Any? {
        return coroutineScope { AddonsLoadBlock(items.filterIsInstance<TraktListSpec>(), 0, activity).load(this) }
    }
}
