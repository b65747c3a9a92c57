package tv.mitalin.iptv.data

/**
 * Equality compares both id and name, as for any data class.
 */
data class Category2(val id: String, val name: String)
