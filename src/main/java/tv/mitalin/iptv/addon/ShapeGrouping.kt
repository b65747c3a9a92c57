/*
 * Groups addon streams by the value their shape() returns, so that Grouping operations can be
 * applied to them.
 */
package tv.mitalin.iptv.addon

class ShapeGrouping(private val source: Iterable<AddonStream>) :
    Grouping<AddonStream, Any?> {
    override fun keyOf(element: AddonStream): Any? = element.shape()

    override fun sourceIterator(): Iterator<AddonStream> = source.iterator()
}
