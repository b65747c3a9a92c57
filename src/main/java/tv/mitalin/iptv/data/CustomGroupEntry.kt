/*
 * Describes a custom group owned by one playlist, with its settings.
 */
package tv.mitalin.iptv.data

data class CustomGroupEntry(
    val ownerPlaylistId: Long,
    val groupId: String,
    val name: String,
    val settings: GroupSettingsManager.GroupSettings
) {
    /**
     * A null assignment falls back to the owner playlist alone; an empty list stays empty.
     */
    val effectivePlaylistIds: List<Long>
        get() = settings.assignedPlaylistIds ?: listOf(ownerPlaylistId)
}
