/*
 * Holds an imported item's title, favourite, watched and playback-position values.
 */
package tv.mitalin.iptv.data

data class ImportedMediaOverride(
    val itemId: Int?,
    val title: String?,
    val isFavourite: Boolean,
    val isWatched: Boolean,
    val playbackPositionMs: Long = 0L,
    val runtimeMs: Long = 0L
)
