/*
 * A Coil interceptor that, for http or https string data, first mirrors the logo into the given
 * disk cache on the IO dispatcher. When the copy leaves no entry and the request forbids network
 * reads, it returns an ErrorResult at once; otherwise the request proceeds down the chain
 * unchanged.
 */
package app.dispatch2

import coil.disk.DiskCache
import coil.intercept.Interceptor
import coil.request.ErrorResult
import coil.request.ImageResult
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.IptvApplication

class CachedLogoInterceptor(
    private val application: IptvApplication,
    private val diskCache: DiskCache,
) : Interceptor {
    override suspend fun intercept(chain: Interceptor.Chain): ImageResult {
        val data = chain.request.data
        val url = data as? String
        if (url != null && (url.startsWith("https://") || url.startsWith("http://"))) {
            val cached = withContext(Dispatchers.IO) {
                CacheCopyCoroutine(chain, url, application, diskCache).copyCachedLogo()
            }
            if (!cached && !chain.request.networkCachePolicy.readEnabled) {
                return ErrorResult(null, chain.request, IOException("Logo is not cached"))
            }
        }
        val request = chain.request
        return chain.proceed(request)
    }
}
