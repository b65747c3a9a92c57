package tv.mitalin.iptv.data

/**
 * Where a playable stream came from, saved with [PlaybackOriginStore] so that playback can be
 * checked against the parental policy of its source.
 */
object PlaybackAuthorisation {
    /**
     * @property playlistId the playlist the stream belongs to.
     * @property categoryId its category in that playlist; "*" when unknown.
     * @property classification its age rating, when known.
     * @property addonUrl the add-on that resolved the stream.
     * @property savedAt when the origin was saved (epoch millis).
     */
    data class Origin(
        val playlistId: Long? = null,
        val categoryId: String? = null,
        val classification: String? = null,
        val addonUrl: String? = null,
        val savedAt: Long = System.currentTimeMillis(),
    )
}
