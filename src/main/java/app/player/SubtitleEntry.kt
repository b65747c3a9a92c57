/*
 * Holds one subtitle choice: track indices, title, metadata, selection.
 */
package app.player

data class SubtitleEntry(
    val groupIndex: Int?,
    val trackIndex: Int,
    val title: String,
    val meta: String?,
    val selected: Boolean,
)
