/*
 * Holds two string id sets together, one raw and one value.
 */
package tv.mitalin.iptv.data

data class CachedIds(
    val raw: Set<String>,
    val value: Set<String>,
)
