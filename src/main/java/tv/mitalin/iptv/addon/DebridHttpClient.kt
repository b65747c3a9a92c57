package tv.mitalin.iptv.addon

import java.util.concurrent.TimeUnit
import t1.B_2
import t1.C_2

/**
 * Each call builds a new client; both durations are in seconds.
 */
private val DebridHttpClient = {
    val builder = B_2()
    val unit = TimeUnit.SECONDS
    builder.c(15L, unit)
    builder.e(30L, unit)
    // follow plain and SSL redirects
    builder.h = true
    builder.i = true
    C_2(builder)
}
