/*
 * Starts one fetch per query concurrently in the given scope and gathers their non-null results in
 * query order.
 */
package app.vod

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

class SearchAddonsCollector(private val queries: List<String>) {
    suspend fun collect(scope: CoroutineScope): List<String> {
        val deferredList = queries.map { q ->
            val defQ = q
            scope.async {
                DelayedFetchJob(defQ).run()
            }
        }
        val resultList = ArrayList<String>()
        // Awaiting the jobs in list order keeps the results in query order, and null results are
        // skipped.
        deferredList.forEach { deferred: Deferred<String?> ->
            val result = deferred.await()
            if (result != null) {
                resultList.add(result)
            }
        }
        return resultList
    }
}
