package app.dispatch2

import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.IptvApplication

/**
 * Start-up work run on the IO dispatcher at the end of onCreate: both image loaders are built here,
 * so their disk caches are opened off the main thread before the first screen asks for an image.
 */
class ApplicationStartup(private val application: IptvApplication) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        application.imageLoader.value
        application.logoImageLoader.value
    }
}
