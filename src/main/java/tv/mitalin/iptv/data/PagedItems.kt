package tv.mitalin.iptv.data

/** One page of a portal library: its items, and whether the portal has more pages. */
data class PagedItems(val items: List<CatalogItem>, val hasMore: Boolean)
