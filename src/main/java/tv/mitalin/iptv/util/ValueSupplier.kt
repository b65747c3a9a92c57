package tv.mitalin.iptv.util

import app.network.HttpClient

/** Always returns the client it was created with. */
class ValueSupplier(private val value: HttpClient) : () -> HttpClient {
    /**
     * Returns the same instance on every call; nothing is created per call.
     */
    override fun invoke() = value
}
