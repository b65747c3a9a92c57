package tv.mitalin.iptv.util

import okhttp3.OkHttpClient

/** Always returns the client it was created with. */
class ValueSupplier(private val value: OkHttpClient) : () -> OkHttpClient {
    /**
     * Returns the same instance on every call; nothing is created per call.
     */
    override fun invoke() = value
}
