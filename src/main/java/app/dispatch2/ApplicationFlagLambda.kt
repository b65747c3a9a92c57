/*
 * Supplies an ImageLoader on demand through IptvApplication.createImageLoader, passing true when
 * variant is 0 and false for any other variant.
 */
package app.dispatch2

import coil.ImageLoader
import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.IptvApplication

class ApplicationFlagLambda(
    private val application: IptvApplication,
    private val variant: Int,
) : Lambda<ImageLoader>(0), () -> ImageLoader {
    override fun invoke(): ImageLoader {
        return when (variant) {
            0 -> IptvApplication.createImageLoader(application, true)
            else -> IptvApplication.createImageLoader(application, false)
        }
    }
}
