package tv.mitalin.iptv.data

/** Orders entries by their sort key using the sorter's comparator. */
internal fun EntrySorter.ascending(): (SortedEntry, SortedEntry) -> Int =
    { first, second -> comparator.compare(first.key, second.key) }

/** Orders entries by their sort key, reversed. */
internal fun EntrySorter.descending(): (SortedEntry, SortedEntry) -> Int =
    { first, second -> comparator.compare(second.key, first.key) }
