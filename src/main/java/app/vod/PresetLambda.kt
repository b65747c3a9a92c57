/*
 * Holds five shared no-argument presets picked by switchId: ids 0, 1, 2, 4 and any unknown id
 * return Unit, while id 3 builds a new OkHttpClient on every call.
 */
package app.vod

import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Lambda
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient

class PresetLambda(arity: Int, private val switchId: Int) : Lambda<Any>(arity), Function0<Any> {
    companion object {
        val NO_OP_FIRST = PresetLambda(0, 0)
        val NO_OP_SECOND = PresetLambda(0, 1)
        val NO_OP_THIRD = PresetLambda(0, 2)
        val HTTP_CLIENT_CONFIG = PresetLambda(0, 3)
        val NO_OP_FIFTH = PresetLambda(0, 4)
    }

    override fun invoke(): Any {
        return when (switchId) {
            0 -> Unit

            1 -> Unit

            2 -> Unit

            3 -> {
                OkHttpClient.Builder().apply {
                    connectTimeout(1_500, TimeUnit.MILLISECONDS)
                    readTimeout(1_800, TimeUnit.MILLISECONDS)
                    // The whole call is capped at 2200 ms, below connect 1500 plus read 1800 (3300
                    // ms), so this limit can end a call first.
                    callTimeout(2_200, TimeUnit.MILLISECONDS)
                    connectionPool(ConnectionPool(10, 2L, TimeUnit.MINUTES))
                    followSslRedirects(true)
                    followRedirects(true)
                }.build()
            }

            else -> Unit
        }
    }
}
