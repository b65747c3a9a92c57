/*
 * Holds a channel's playlist, groups, name, logo, guide id and stream keys; every property has a
 * default value.
 */
package tv.mitalin.iptv.data

data class WebChannel(
    val id: String = "",
    val playlistId: String = "",
    val groupIds: List<String> = emptyList(),
    val groupId: String? = null,
    val name: String = "",
    val logoUrl: String? = null,
    val tvgId: String? = null,
    val streamId: String? = null,
    val position: Int = 0,
    val streamKey: String? = null,
    val nameEdited: Boolean? = null
)
