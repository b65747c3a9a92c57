package tv.mitalin.iptv.data

/**
 * One programme entry from a Stalker portal guide.
 *
 * @property archiveId archive id of the entry, or null.
 * @property archiveRealId archive real id of the entry, or null.
 * @property archiveCmd archive command of the entry, or null.
 * @property markArchive true when the entry is marked as archived.
 */
data class StalkerProgramme(
    val title: String,
    val description: String,
    val start: Long,
    val end: Long,
    val archiveId: String?,
    val archiveRealId: String?,
    val archiveCmd: String?,
    val markArchive: Boolean,
)
