package app.addon.ui

/**
 * Orders continue-watching cards newest first: a resume row by when it was last updated, a
 * next-up episode by when its show was last watched; other cards count as oldest. Times later
 * than [now] (milliseconds) count as now, so a skewed clock cannot pin a card to the front.
 * Kind 0 is the sort key form (for compareBy), kinds 1 and 3 the comparator form; both give the
 * same order.
 */
class RecencyKey(private val now: Long, private val kind: Int) : Comparator<BrowseItem>, (BrowseItem) -> Comparable<*> {

    private fun recencyOf(item: BrowseItem): Long {
        val seconds = when (item) {
            is ResumeItem -> item.entity.updatedAtUnix
            is NextUpEpisode -> item.lastWatchedUnix
            else -> 0L
        }
        return seconds.coerceAtMost(now / 1000L)
    }

    /** Sort key: the negated recency, so ascending order puts the newest first. */
    override fun invoke(item: BrowseItem): Comparable<*> = -recencyOf(item)

    override fun compare(a: BrowseItem, b: BrowseItem): Int = recencyOf(b).compareTo(recencyOf(a))
}
