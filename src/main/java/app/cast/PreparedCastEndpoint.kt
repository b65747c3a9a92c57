/*
 * Describes the URL and content type to cast, and which bridge serves it.
 */
package app.cast

data class PreparedCastEndpoint(
    val castUrl: String,
    val contentType: String?,
    val isLiveHlsBridge: Boolean,
    val isTranscodeHlsBridge: Boolean
)
