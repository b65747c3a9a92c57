/*
 * Describes one playable channel with its stream address, guide ids, catch-up settings and an
 * optional logo override.
 */
package tv.mitalin.iptv.data.model

/**
 * Only the first seven fields lack defaults, so a channel can be built from basic stream data
 * alone.
 */
data class Channel(
    val streamId: Int,
    val name: String,
    val logoUrl: String?,
    val categoryId: String,
    val tvgId: String?,
    val num: Int,
    val streamUrl: String,
    val tvArchive: Int = 0,
    val tvArchiveDuration: Int = 0,
    val isFavourite: Boolean = false,
    val nowNextText: String? = null,
    val sourceLabel: String = "",
    val playlistId: Long = 0,
    val catchupMode: String? = null,
    val catchupSource: String? = null,
    val catchupCorrectionSeconds: Long = 0L,
    val rawTvgId: String? = null,
    val guideLogoOverride: String? = null,
) {
    /** The override logo when set, else the original logo. */
    val preferredLogoUrl: String? get() = guideLogoOverride ?: logoUrl
}
