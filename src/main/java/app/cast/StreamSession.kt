/*
 * Describes one stream for casting: its token, source URL, optional user agent, headers, live flag
 * and start position. The generated equals compares only these six properties.
 */
package app.cast

data class StreamSession(
    val token: String,
    val originalUrl: String,
    val userAgent: String?,
    val headers: Map<String, String>,
    val isLive: Boolean,
    val startPositionMs: Long,
) {
    // explicitMimeType is always null but keeps its slot in hashCode and toString.
    override fun hashCode(): Int {
        var result = token.hashCode()
        result = result * 31 + originalUrl.hashCode()
        result = result * 31 + (userAgent?.hashCode() ?: 0)
        result = result * 31 + headers.hashCode()
        result = result * 31 + isLive.hashCode()
        // The fixed 0 still adds a multiply-by-31 step, so the hash differs from one built over
        // the six properties alone.
        result = result * 31 + 0
        result = result * 31 + startPositionMs.hashCode()
        return result
    }

    override fun toString(): String =
        "StreamSession(token=$token, originalUrl=$originalUrl, userAgent=$userAgent, headers=$headers, " +
            "isLive=$isLive, explicitMimeType=null, startPositionMs=$startPositionMs)"
}
