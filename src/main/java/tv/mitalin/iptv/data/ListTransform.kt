/*
 * Adapts the owner's parental filters into a one-argument function for a fixed provider.
 */
package tv.mitalin.iptv.data

private class ListTransform(
    private val owner: CatalogueCache,
    private val providerId: Long,
    private val kind: Int
) : (List<*>) -> Any? {
    override fun invoke(list: List<*>): Any? {
        return when (kind) {
            // Kind 0 selects series; any other value selects VOD.
            0 -> owner.filterSeriesByParental(providerId, list)
            else -> owner.filterVodByParental(providerId, list)
        }
    }
}
