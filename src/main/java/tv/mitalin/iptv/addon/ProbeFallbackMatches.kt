package tv.mitalin.iptv.addon

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Queries the addons once per stem in parallel; [queryRemote] takes the addons, the type and the stem. */
internal suspend fun CoroutineScope.probeFallbackMatches(
    stems: List<String>,
    addons: List<AddonRepository.Addon>,
    type: String,
    queryRemote: suspend (List<AddonRepository.Addon>, String, String) -> List<MetaPreview>,
): List<MetaPreview> = stems
    .map { stem -> async(Dispatchers.IO) { queryRemote(addons, type, stem) } }
    .awaitAll()
    .flatten()
