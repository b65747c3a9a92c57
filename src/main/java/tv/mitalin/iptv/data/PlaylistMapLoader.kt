/*
 * Builds a map from playlist id to JSON credentials. It keeps entries already known and fetches
 * the missing ones in parallel.
 */
package tv.mitalin.iptv.data

import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class PlaylistMapLoader(
    private val config: WebConfig?,
    private val existing: Map<String, JsonObject>,
    private val repository: AccountApiClient,
    private val accountKey: String
) {
    suspend fun load(scope: CoroutineScope): Map<String, JsonObject> {
        // With no config the result is empty, and existing entries are dropped too.
        val webConfig = config ?: return emptyMap()
        val map = existing.toMutableMap()
        // Skips custom playlists and ids already present. Each remaining fetch runs on IO, and
        // awaitAll fails if any fetch throws.
        val pending = webConfig.playlists
            .filter { it.type != "custom" }
            .filterNot { map.containsKey(it.id) }
            .map { p ->
                scope.async(Dispatchers.IO) { PlaylistCredentialsFetch(repository, accountKey, p).fetch() }
            }
            .awaitAll()
            .filterNotNull()
        // Fetches that return null are dropped, so those ids stay absent.
        pending.forEach { (id, obj) -> map[id] = obj }
        return map
    }
}
