package tv.mitalin.iptv.data

/** The blocked channel ids ([ids]) derived from the stored set [source]. */
data class BlockedStreamSnapshot(val source: Set<String>, val ids: Set<String>)

/** Keeps the last derived blocked-id set, reused while the stored set instance is unchanged. */
object BlockedStreamCache {
    @JvmStatic
    @Volatile
    var snapshot: BlockedStreamSnapshot? = null
}
