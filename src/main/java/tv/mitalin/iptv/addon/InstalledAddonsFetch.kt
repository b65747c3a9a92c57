package tv.mitalin.iptv.addon

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Fetch the manifest of every installed addon in parallel — all fetches in flight at once, the
 * gather lands at the speed of the slowest. A manifest is loaded from the local cache if present,
 * else fetched once and cached. Addons whose fetch fails fall back to a null manifest.
 */
internal suspend fun CoroutineScope.fetchInstalledAddons(
    urls: List<String>,
    repository: AddonRepository,
): List<AddonRepository.Addon> = urls
    .map { url ->
        async {
            // A cached manifest skips the network entirely and the addon is always marked true
            // here.
            val cached = repository.store.cachedManifest(url)
            if (cached != null) {
                AddonRepository.Addon(url, cached, true, repository.store.isEnabled(url))
            } else {
                val fetched = StremioClient.fetchManifest(url)
                // Only a successful fetch is cached, so a failed addon is retried on the next
                // call.
                if (fetched != null) repository.store.cacheManifest(url, fetched)
                // A failed fetch still yields an entry, so the result keeps one addon per url in
                // input order.
                AddonRepository.Addon(url, fetched, fetched != null, repository.store.isEnabled(url))
            }
        }
    }
    .awaitAll()
