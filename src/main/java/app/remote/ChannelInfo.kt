/*
 * Value holder for one channel's playlist, stream, name, tvgId and category.
 */
package app.remote

data class ChannelInfo(
    val playlistId: Long,
    val streamId: Int,
    val name: String,
    val tvgId: String?,
    val categoryId: String,
)
