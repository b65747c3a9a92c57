/*
 * Pairs an identity string with a byte count held as a Long.
 */
package tv.mitalin.iptv.data

data class Plan(
        val identity: String,
        val bytes: Long,
    )
