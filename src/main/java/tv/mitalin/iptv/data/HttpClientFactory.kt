/*
 * Builds a fresh object on every invoke call, chosen by the index given at construction. Most
 * results are OkHttpClient instances with different timeouts. Others are a memory-derived byte
 * count, two false flags, an empty set and a single-thread scheduler. The companion holds one
 * factory per index, so callers share a factory but get a new instance from each invoke. Index 13,
 * like any other index without its own branch, falls to the else branch.
 */
package tv.mitalin.iptv.data

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient

internal class HttpClientFactory(private val index: Int) : () -> Any {

    override fun invoke(): Any = when (index) {
        0 -> {
            val builder = OkHttpClient.Builder()
            val unit = TimeUnit.SECONDS
            builder.connectTimeout(10L, unit)
            builder.readTimeout(15L, unit)
            builder.callTimeout(20L, unit)
            builder.build()
        }
        // Takes one eighth of the JVM's maximum heap and clamps it to 12–48 MiB. A 256 MiB heap
        // gives 32 MiB, while a 64 MiB heap gives 8 MiB, which is raised to 12 MiB.
        1 -> (Runtime.getRuntime().maxMemory() / 8).coerceIn(12L * 1024 * 1024, 48L * 1024 * 1024)
        2 -> false
        3 -> false
        4 -> emptySet<Any>()
        5 -> ScheduledThreadPoolExecutor(1).apply {
            // Cancelled tasks leave the queue at once instead of staying until their delay runs
            // out.
            removeOnCancelPolicy = true
        }
        8 -> {
            val builder = OkHttpClient.Builder()
            val unit = TimeUnit.SECONDS
            builder.connectTimeout(12L, unit)
            builder.readTimeout(25L, unit)
            builder.followRedirects(true)
            builder.build()
        }
        9 -> {
            val builder = OkHttpClient.Builder()
            val unit = TimeUnit.SECONDS
            builder.connectTimeout(15L, unit)
            builder.readTimeout(30L, unit)
            builder.writeTimeout(30L, unit)
            builder.build()
        }
        10 -> {
            // newBuilder shares the base client's connection pool and dispatcher. Only redirect
            // following is changed here.
            val builder = PlaylistProbe.noRedirectClient.newBuilder()
            builder.followRedirects(true)
            builder.build()
        }
        11 -> {
            val builder = OkHttpClient.Builder()
            val unit = TimeUnit.SECONDS
            builder.connectTimeout(15L, unit)
            builder.readTimeout(30L, unit)
            builder.build()
        }
        12 -> {
            // Throws ClassCastException if ApiClient.handshake is not an OkHttpClient. Otherwise
            // the result keeps that client's settings and adds an 8 second call timeout.
            val builder = (ApiClient.handshake as OkHttpClient).newBuilder()
            builder.callTimeout(8L, TimeUnit.SECONDS)
            builder.build()
        }
        else -> {
            val builder = OkHttpClient.Builder()
            val unit = TimeUnit.SECONDS
            builder.connectTimeout(4L, unit)
            builder.readTimeout(5L, unit)
            builder.callTimeout(6L, unit)
            builder.connectionPool(ConnectionPool(8, 2L, TimeUnit.MINUTES))
            builder.followRedirects(true)
            builder.followSslRedirects(true)
            builder.build()
        }
    }

    companion object {
        val SHORT_TIMEOUT_CLIENT = HttpClientFactory(0)
        val MEDIUM_TIMEOUT_CLIENT = HttpClientFactory(1)
        val ENABLED_FLAG_FALSE = HttpClientFactory(2)
        val DISABLED_FLAG_FALSE = HttpClientFactory(3)
        val ALT_POOL_CLIENT = HttpClientFactory(4)
        val SCHEDULER_EXECUTOR = HttpClientFactory(5)
        val LONG_TIMEOUT_CLIENT = HttpClientFactory(8)
        val STREAM_CLIENT = HttpClientFactory(9)
        val AUTH_CLIENT = HttpClientFactory(10)
        val LOGIN_CLIENT = HttpClientFactory(11)
        val EPG_CLIENT = HttpClientFactory(12)
        val BACKUP_CLIENT = HttpClientFactory(13)
    }
}
