/*
 * Pairs a possibly null connection status with an expiry value.
 */
package app.tracking

data class Cached(
    val status: ConnectionStatus?,
    val expires: Long,
)
