/*
 * Immutable value holder for permessage-deflate settings, compared and copied as a data class.
 */
package app.epg

data class WebSocketExtensions(
    val perMessageDeflate: Boolean,
    val clientMaxWindowBits: Int?,
    val clientNoContextTakeover: Boolean,
    val serverMaxWindowBits: Int?,
    val serverNoContextTakeover: Boolean,
    val unknownValues: Boolean,
)
