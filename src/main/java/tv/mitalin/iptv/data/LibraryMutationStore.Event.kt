package tv.mitalin.iptv.data

/** Library add and removal events kept for the sync. */
object LibraryMutationStore {
    /**
     * pending defaults to true, so events start pending unless stated otherwise.
     */
    data class Event(
            val contentId: String,
            val identity: String,
            val atMillis: Long,
            val deleted: Boolean,
            val pending: Boolean = true
        )
}
