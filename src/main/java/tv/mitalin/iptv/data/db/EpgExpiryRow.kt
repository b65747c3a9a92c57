package tv.mitalin.iptv.data.db

/** Lightweight (id, endUnix) pair of a programme row. */
data class EpgExpiryRow(
    val id: Long,
    val endUnix: Long,
)
