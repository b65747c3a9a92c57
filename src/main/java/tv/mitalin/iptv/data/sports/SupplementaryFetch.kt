package tv.mitalin.iptv.data.sports

import kotlinx.coroutines.sync.withPermit

/** Runs [fetch] while holding one of the owner's slots, then caches the result under [key]
 *  together with the time it was fetched. */
internal class SupplementaryFetch(
        private val owner: SportsDbPrimaryProvider, private val fetch: suspend () -> List<SportsEvent>,
        private val key: String, private val defer: Boolean,
) : suspend () -> List<SportsEvent> {
    override suspend fun invoke(): List<SportsEvent> {
        // Only the fetch holds a slot; if it throws, nothing is cached and no notification
        // follows.
        val result = owner.slots.withPermit { fetch() }

        // cache is full: evict the oldest entry
        if (owner.supplemental.size >= 32) {
            // Runs before the insert, so a new key keeps the map at 32 entries.
            owner.supplemental.entries.minByOrNull { e -> e.value.first }
                    ?.let { owner.supplemental.remove(it.key) }
        }
        owner.supplemental[key] = System.currentTimeMillis() to result

        if (defer) owner.onUpdated() // a deferred result arrived late — notify
        return result
    }
}
