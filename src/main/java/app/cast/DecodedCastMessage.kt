/*
 * Holds one cast channel message with a text or binary payload.
 */
package app.cast

data class DecodedCastMessage(
    val sourceId: String,
    val destinationId: String,
    val namespace: String,
    val payloadUtf8: String?,
    val payloadBinary: ByteArray?
)
