package app.addon.ui

import tv.mitalin.iptv.addon.AddonCatalog

/**
 * A preset catalog source wins, and the repository is used only when it is absent or returns null.
 */
suspend fun AddonDiscoverController.loadCatalogs(): List<AddonCatalog> {
    // Any Throwable, CancellationException included, yields an empty list instead of propagating.
    return try {
        presetCatalogs?.invoke() ?: repository.discoverCatalogs()
    } catch (e: Throwable) {
        emptyList()
    }
}
