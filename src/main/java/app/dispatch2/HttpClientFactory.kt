package app.dispatch2

import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Lambda
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

object HttpClientFactory : Lambda<OkHttpClient>(0), () -> OkHttpClient {
    /**
     * Each call builds a new dispatcher, pool and client, so repeated calls share nothing.
     */
    override fun invoke(): OkHttpClient {
        val dispatcher = Dispatcher()
        // Image loads fan out to many logo hosts; one slow host may hold at most 16 of the 64
        // concurrent requests.
        dispatcher.maxRequests = 64
        dispatcher.maxRequestsPerHost = 16
        val builder = OkHttpClient.Builder()
        builder.dispatcher(dispatcher)
        val unit = TimeUnit.SECONDS
        // Connect gives up after 15 seconds and reads after 25 seconds.
        builder.connectTimeout(15L, unit)
        builder.readTimeout(25L, unit)
        // The pool takes 10 and 30 seconds as its arguments.
        builder.connectionPool(ConnectionPool(10, 30L, unit))
        builder.retryOnConnectionFailure(true)
        return builder.build()
    }
}
