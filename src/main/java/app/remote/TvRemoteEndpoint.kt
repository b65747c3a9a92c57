/*
 * Holds a TV's host, port, token and base64 pairing key; the two-argument constructor sets both of
 * the last two to empty strings.
 */
package app.remote

/**
 * TV remote endpoint.
 */
data class TvRemoteEndpoint(
    val host: String,
    val port: Int,
    val token: String,
    val pairKeyBase64: String,
) {
    constructor(host: String, port: Int) : this(
        host = host,
        port = port,
        token = "",
        pairKeyBase64 = "",
    )
}
