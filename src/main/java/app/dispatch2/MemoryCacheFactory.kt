/*
 * Builds a Coil memory cache whose size depends on two flags: 4 MiB when compact and 24 MiB
 * otherwise, each halved to 2 or 12 MiB when highRes is set.
 */
package app.dispatch2

import coil.memory.MemoryCache
import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.IptvApplication

class MemoryCacheFactory(
    private val application: IptvApplication,
    private val compact: Boolean,
    private val highRes: Boolean,
) : Lambda<MemoryCache>(0), () -> MemoryCache {
    override fun invoke(): MemoryCache {
        val builder = MemoryCache.Builder(application)
        return builder.maxSizeBytes(
            (if (compact) { if (highRes) 2 else 4 } else { if (highRes) 12 else 24 }) * 1048576
        ).build()
    }
}
