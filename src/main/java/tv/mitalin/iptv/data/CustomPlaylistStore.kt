package tv.mitalin.iptv.data

object CustomPlaylistStore {
    /** The custom playlists the active profile shows, in its display order. */
    fun getActivePlaylists(context: android.content.Context): List<Entry> =
        app.playlists.PlaylistController(context).activePlaylistReferences()

    data class Group(
        val id: String,
        val name: String,
        val channelIds: List<String>,
    )

    data class Reference(
        val channelId: String,
        val playlistId: Long,
        val streamId: Int?,
        val streamKey: String?,
        val name: String,
        val tvgId: String?,
    )

    /**
     * localId is always at most -1, because twelve hex digits stay below 2^48 and cannot overflow
     * a Long.
     */
    data class Entry(
        val id: String,
        val name: String,
        val channels: List<Reference>,
        val groups: List<Group>? = null,
    ) {
        // Negative id derived from the first 12 hex digits of the entry id's hash
        val localId: Long
            get() = -1L - java.security.MessageDigest.getInstance("SHA-256").digest(id.toByteArray())
                .joinToString("") { "%02x".format(it) }.take(12).toLong(16)
    }
}
