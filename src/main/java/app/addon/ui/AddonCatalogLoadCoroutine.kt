package app.addon.ui

import tv.mitalin.iptv.addon.AddonCatalog
import kotlin.coroutines.cancellation.CancellationException

/**
 * A preset catalog source wins, and the repository is used only when it is absent or returns null.
 */
suspend fun AddonDiscoverController.loadCatalogs(): List<AddonCatalog> {
    // CancellationException propagates; any other Throwable yields an empty list.
    return try {
        presetCatalogs?.invoke() ?: repository.discoverCatalogs()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        emptyList()
    }
}
