package app.vod

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.data.CatalogMetaLoader
import tv.mitalin.iptv.data.ItemCacheRepository

class DiscoverCatalogFunction(private val receiver: ItemCacheRepository) {
    /**
     * Loads one catalog page at the given offset through CatalogMetaLoader, on the IO dispatcher.
     */
    suspend operator fun invoke(catalog: AddonRepository.DiscoverCatalog, metaBaseUrl: String, offset: Int): Any? =
        withContext(Dispatchers.IO) { CatalogMetaLoader(catalog, receiver, offset, metaBaseUrl).run() }
}
