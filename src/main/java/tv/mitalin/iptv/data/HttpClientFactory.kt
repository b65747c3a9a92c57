package tv.mitalin.iptv.data

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal class HttpClientFactory(private val index: Int) : () -> Any {

    /**
     * Each call builds a new value, and any index of 13 or above falls to the else branch.
     */
    override fun invoke(): Any = when (index) {
        0 -> {
            val builder = t1.B_2()
            val unit = TimeUnit.SECONDS
            builder.c(10L, unit)
            builder.e(15L, unit)
            builder.b(20L, unit)
            t1.C_2(builder)
        }
        // Index 1 yields a byte count, not a client: a eighth of the max heap, clamped to 12–48
        // MiB. A 256 MiB heap gives 32 MiB, 64 MiB gives 12 MiB and 512 MiB gives 48 MiB.
        1 -> (Runtime.getRuntime().maxMemory() / 8).coerceIn(12L * 1024 * 1024, 48L * 1024 * 1024)
        2 -> false
        3 -> false
        4 -> emptySet<Any>()
        5 -> ScheduledThreadPoolExecutor(1, K1.N_2(5)).apply {
            // Cancelled tasks leave the queue at once instead of waiting for their delay to
            // elapse.
            removeOnCancelPolicy = true
        }
        // Takes only the first 27 entries of the table, so a shorter table throws.
        6 -> ByteArray(27) { (PlaylistParser.intTableA[it] xor 0x5A).toByte() }
        7 -> ByteArray(PlaylistParser.altXorTable.size) { (PlaylistParser.altXorTable[it] xor 0x5A).toByte() }
        8 -> {
            val builder = t1.B_2()
            val unit = TimeUnit.SECONDS
            builder.c(12L, unit)
            builder.e(25L, unit)
            builder.h = true
            t1.C_2(builder)
        }
        9 -> {
            val builder = t1.B_2()
            val unit = TimeUnit.SECONDS
            builder.c(15L, unit)
            builder.e(30L, unit)
            builder.f(30L, unit)
            t1.C_2(builder)
        }
        10 -> {
            val builder = PlaylistProbe.client.a()
            builder.h = true
            t1.C_2(builder)
        }
        11 -> {
            val builder = t1.B_2()
            val unit = TimeUnit.SECONDS
            builder.c(15L, unit)
            builder.e(30L, unit)
            t1.C_2(builder)
        }
        12 -> {
            val builder = ApiClient.handshake.a()
            builder.b(8L, TimeUnit.SECONDS)
            t1.C_2(builder)
        }
        else -> {
            val builder = t1.B_2()
            val unit = TimeUnit.SECONDS
            builder.c(4L, unit)
            builder.e(5L, unit)
            builder.b(6L, unit)
            // Replaces the pool that was set on the builder.
            builder.b = F.d_2(8, 2L, TimeUnit.MINUTES)
            builder.h = true
            builder.i = true
            t1.C_2(builder)
        }
    }

    companion object {
        val SHORT_TIMEOUT_CLIENT = HttpClientFactory(0)
        val MEDIUM_TIMEOUT_CLIENT = HttpClientFactory(1)
        val ENABLED_FLAG_FALSE = HttpClientFactory(2)
        val DISABLED_FLAG_FALSE = HttpClientFactory(3)
        val ALT_POOL_CLIENT = HttpClientFactory(4)
        val SCHEDULER_EXECUTOR = HttpClientFactory(5)
        val OBFUSCATED_KEY_A = HttpClientFactory(6)
        val OBFUSCATED_KEY_B = HttpClientFactory(7)
        val LONG_TIMEOUT_CLIENT = HttpClientFactory(8)
        val STREAM_CLIENT = HttpClientFactory(9)
        val AUTH_CLIENT = HttpClientFactory(10)
        val LOGIN_CLIENT = HttpClientFactory(11)
        val EPG_CLIENT = HttpClientFactory(12)
        val BACKUP_CLIENT = HttpClientFactory(13)
    }
}
