/*
 * Suspending wrapper that returns the repository's allCatalogs() result unchanged, typed Any?.
 */
package app.addon.ui

import tv.mitalin.iptv.addon.AddonRepository

internal class CatalogFetchAction(private val repository: AddonRepository) {
    suspend fun run(): Any? {
        return repository.allCatalogs()
    }
}
