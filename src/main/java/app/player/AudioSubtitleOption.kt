/*
 * Value for one audio or subtitle choice: its title, optional meta text and selected flag.
 */
package app.player

data class AudioSubtitleOption(
   val title: String,
   val meta: String?,
   val selected: Boolean
)
