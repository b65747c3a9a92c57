/*
 * Custom group record; the secondary constructor takes sortOrder first and starts with no channel
 * keys.
 */
package tv.mitalin.iptv.data

data class ImportedCustomGroup(
    val id: String,
    val name: String,
    val sortOrder: Int?,
    val channelKeys: List<String>
) {
    constructor(sortOrder: Int?, id: String, name: String) : this(id, name, sortOrder, emptyList())
}
