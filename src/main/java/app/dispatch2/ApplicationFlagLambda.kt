package app.dispatch2

import app.coroutines.types.NoArgFunction
import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.IptvApplication

class ApplicationFlagLambda(
    private val application: IptvApplication,
    private val variant: Int,
) : Lambda<Any?>(0), NoArgFunction {
    override fun invoke(): Any? {
        return when (variant) {
            // Variant 0 passes true; every other variant passes false.
            0 -> IptvApplication.createImageLoader(application, true)
            else -> IptvApplication.createImageLoader(application, false)
        }
    }
}
