/*
 * Turns a supplementary fetch into a function that runs it in the background in the given scope
 * and hands back its Deferred result.
 */
package tv.mitalin.iptv.data.sports

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

internal class SupplementaryJob(
        private val scope: CoroutineScope, private val owner: SportsDbPrimaryProvider,
        private val fetch: suspend () -> List<SportsEvent>, private val key: String, private val defer: Boolean,
) : (String) -> Deferred<List<SportsEvent>> {
    /**
     * The String argument is ignored, and each call starts a new async on the IO dispatcher.
     */
    override fun invoke(it: String) =
            scope.async(Dispatchers.IO) { SupplementaryFetch(owner, fetch, key, defer)() }
}
