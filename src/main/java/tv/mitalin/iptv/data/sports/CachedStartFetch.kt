/*
 * Starts fetchWithCache asynchronously in the shared fetchScope and returns its Deferred, so a
 * caller can await the cached-or-fetched list.
 */
package tv.mitalin.iptv.data.sports

import java.io.File
import java.lang.reflect.Type
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal fun CachedSportsProvider.startFetch(
    it: String,
    target: File,
    effectiveTtl: Long,
    type: Type,
    key: String,
    fetch: suspend () -> List<*>
): Deferred<List<*>> =
            CachedSportsProvider.fetchScope.async { fetchWithCache(target, effectiveTtl, type, key, fetch) }
