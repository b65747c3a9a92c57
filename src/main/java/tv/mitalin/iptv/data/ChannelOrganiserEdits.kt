/*
 * Models one per-stream edit to a playlist channel's name or guide settings.
 */
package tv.mitalin.iptv.data

import java.util.UUID

object ChannelOrganiserEdits {
    /**
     * The default version is a fresh random UUID, so two otherwise identical edits compare
     * unequal.
     */
    data class Edit(
        val playlistId: Long,
        val streamId: Int,
        val streamKey: String?,
        val rename: Boolean = false,
        val name: String? = null,
        val guide: Boolean = false,
        val tvgId: String? = null,
        val sourceId: String? = null,
        val offset: Int = 0,
        val version: String = UUID.randomUUID().toString(),
        val resetName: Boolean = false,
    )
}
