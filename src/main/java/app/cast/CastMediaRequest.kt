/*
 * Bundles what a cast hand-off needs about one stream: its URL, display text and resume position.
 * It also carries headers plus optional artwork, series and audio details. Only streamUrl, title,
 * imageUrl, isLive and userAgent lack defaults, so every caller must supply them. The other fields
 * default to null or zero, except audioChannels, which defaults to 2.
 */
package app.cast

/**
 * A stream to hand off to a cast device, together with its metadata.
 */
data class CastMediaRequest(
    val streamUrl: String,
    val title: String,
    val subtitle: String? = null,
    val imageUrl: String?,
    val isLive: Boolean,
    val startPositionMs: Long = 0,
    val userAgent: String?,
    val requestHeaders: Map<String, String>? = null,
    val durationMs: Long = 0,
    val contentId: String? = null,

    // ── metadata ─────────────────────────────────────────────────────────────
    val posterUrl: String? = null,
    val backgroundUrl: String? = null,
    val logoUrl: String? = null,
    val rating: String? = null,
    val meta: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val synopsis: String? = null,
    val contentType: String? = null,

    // ── addon ────────────────────────────────────────────────────────────────
    val addonType: String? = null,
    val addonId: String? = null,

    // ── series / episode identity ────────────────────────────────────────────
    val season: Int? = null,
    val episodeNum: Int? = null,
    val episodeTitle: String? = null,
    val episodeThumbnailUrl: String? = null,

    // ── audio ────────────────────────────────────────────────────────────────
    val audioMimeType: String? = null,
    val audioChannels: Int = 2,
) {
    /**
     * Holds a helper that derives a variant of an existing request.
     */
    companion object {
        /**
         * Returns a copy with startPositionMs set to 0 and every other field kept, so playback
         * starts from the beginning. The data-class copy is shallow, which means the
         * requestHeaders map is shared with the original.
         */
        fun resetStartPosition(request: CastMediaRequest): CastMediaRequest =
            request.copy(startPositionMs = 0)
    }
}
