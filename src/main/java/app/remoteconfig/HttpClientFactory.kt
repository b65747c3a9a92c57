/*
 * Lazily builds one shared OkHttp client with redirects disabled, 10 s connect, 15 s read and 20 s
 * whole-call limits.
 */
package app.remoteconfig

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

internal val httpClient = lazy {
    OkHttpClient.Builder().apply {
        followRedirects(false)
        connectTimeout(10L, TimeUnit.SECONDS)
        readTimeout(15L, TimeUnit.SECONDS)
        callTimeout(20L, TimeUnit.SECONDS)
    }.build()
}
