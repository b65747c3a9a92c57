/*
 * Starts one async task per URL in the caller's scope, awaits them in input order, and returns
 * only the non-null results.
 */
package app.vod

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

class AsyncStringCollector(private val urls: List<String>) {
    suspend fun collect(scope: CoroutineScope): List<String> {
        val tasks = urls.map { url -> scope.async { delayedToken(url) as String? } }
        val results = ArrayList<String>()
        for (task in tasks) {
            val value = task.await()
            if (value != null) results.add(value)
        }
        return results
    }
}
