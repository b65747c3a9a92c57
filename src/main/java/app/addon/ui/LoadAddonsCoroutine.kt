package app.addon.ui

import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

/** Coroutine body that loads the given addons through the browse screen, 20 at a time. */
class LoadAddonsCoroutine(
    val addons: List<*>,
    val activity: AddonsBrowseActivity,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        // The second argument is fixed at 20, and the result of loadAddons is returned unchanged.
        return activity.loadAddons(addons, 20)
    }

}
