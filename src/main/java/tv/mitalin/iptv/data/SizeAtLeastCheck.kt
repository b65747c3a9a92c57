/*
 * Lambda that reports whether items holds at least threshold entries; with 3 items and a threshold
 * of 3 it returns true.
 */
package tv.mitalin.iptv.data

import kotlin.jvm.internal.Lambda

class SizeAtLeastCheck(
    private val items: ArrayList<*>,
    private val threshold: Int,
    private val variant: Int
) : Lambda<Boolean>(0), () -> Boolean {
    override fun invoke(): Boolean {
        return when (variant) {
            0 -> items.size >= threshold
            else -> items.size >= threshold
        }
    }

}
