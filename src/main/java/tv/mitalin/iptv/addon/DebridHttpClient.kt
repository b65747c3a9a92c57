/*
 * Holds a function that builds a fresh OkHttp client on each call, with a 15-second connect
 * timeout, a 30-second read timeout and redirects followed.
 */
package tv.mitalin.iptv.addon

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

private val DebridHttpClient = {
    val builder = OkHttpClient.Builder()
    val unit = TimeUnit.SECONDS
    builder.connectTimeout(15L, unit)
    builder.readTimeout(30L, unit)
    // follow plain and SSL redirects
    builder.followRedirects(true)
    builder.followSslRedirects(true)
    builder.build()
}
