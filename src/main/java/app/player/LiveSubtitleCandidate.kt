/*
 * Describes one subtitle track by its group and track index, with format details and its selected
 * and supported flags.
 */
package app.player

data class LiveSubtitleCandidate(
    val groupIndex: Int,
    val trackIndex: Int,
    val id: String?,
    val mimeType: String?,
    val language: String?,
    val label: String?,
    val accessibilityChannel: Int,
    val isSelected: Boolean,
    val isSupported: Boolean,
)
