/*
 * Returns the larger of two Longs as a reusable two-argument function object.
 */
package tv.mitalin.iptv.data

object MaxOfLongFunction : Function2<Long, Long, Long> {

    override fun invoke(p1: Long, p2: Long): Long = maxOf(p1, p2)

}
