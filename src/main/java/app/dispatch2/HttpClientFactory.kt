package app.dispatch2

import androidx.recyclerview.widget.j_2
import app.coroutines.types.NoArgFunction
import app.http.HttpClient
import app.http.HttpClientBuilder
import app.input.InputContentInfoHolder
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Lambda

object HttpClientFactory : Lambda<Any?>(0), NoArgFunction {
    /**
     * Each call builds a new dispatcher, pool and client, so repeated calls share nothing.
     */
    override fun invoke(): Any? {
        val dispatcher = j_2()
        synchronized(dispatcher) {
        }
        dispatcher.t()
        dispatcher.v()
        val builder = HttpClientBuilder()
        builder.dispatcher = dispatcher
        val unit = TimeUnit.SECONDS
        // Connect gives up after 15 seconds and reads after 25 seconds.
        builder.connectTimeout(15L, unit)
        builder.readTimeout(25L, unit)
        // The pool takes 10 and 30 seconds as its arguments.
        builder.connectionPool = InputContentInfoHolder(10, 30L, unit)
        builder.retryOnConnectionFailure = true
        return HttpClient(builder)
    }
}
