/*
 * Builds an OkHttp client with a 10-second connect timeout and an 18-second read timeout that
 * follows redirects, including HTTP/HTTPS switches.
 */
package tv.mitalin.iptv.server

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

internal object PlexClientHttp : () -> OkHttpClient {
    override fun invoke(): OkHttpClient {
        return OkHttpClient.Builder().apply {
            connectTimeout(10L, TimeUnit.SECONDS); readTimeout(18L, TimeUnit.SECONDS)
            followRedirects(true); followSslRedirects(true)
        }.build()
    }
}
