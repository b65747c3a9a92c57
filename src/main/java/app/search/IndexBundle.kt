/*
 * Holds a CorpusCacheKey with an optional list, a NamedInstanceMap and optional
 * SearchResultGroups.
 */
package app.search

import tv.mitalin.iptv.data.NamedInstanceMap

class IndexBundle(
    val key: CorpusCacheKey,
    val list: List<Any>?,
    val nameIndex: NamedInstanceMap,
    val cleanup: SearchResultGroups?
)
