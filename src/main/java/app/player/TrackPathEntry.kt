package app.player

/**
 * One subtitle track in the player's subtitle dialog: its group and track index in the player's
 * tracks (no group for "Off"), its label and codec, and whether it plays now.
 */
data class TrackPathEntry(
    val groupIndex: Int?,
    val trackIndex: Int,
    val label: String,
    val codec: String?,
    val isActive: Boolean,
)
