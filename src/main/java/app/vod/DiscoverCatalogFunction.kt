package app.vod

import j1.M_2
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.data.CatalogMetaLoader
import tv.mitalin.iptv.data.ItemCacheRepository

class DiscoverCatalogFunction(private val receiver: ItemCacheRepository) {
    /**
     * Loads one catalog page at the given offset through CatalogMetaLoader, running on M_2.b.
     */
    suspend operator fun invoke(catalog: AddonRepository.DiscoverCatalog, metaBaseUrl: String, offset: Int): Any? =
        withContext(M_2.b, CatalogMetaLoader(catalog, receiver, offset, metaBaseUrl, null))
}
