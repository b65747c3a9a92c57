package tv.mitalin.iptv.data

import android.content.Context
import java.io.IOException
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends account calls with a fresh session token, and after a 401 retries once with the token
 * the session recovers (refreshed, or replaced meanwhile).
 */
class AuthInterceptor(private val client: AccountApiClient) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val sent = request.header("Authorization")?.removePrefix("Bearer ")?.trim()
            ?: return chain.proceed(request)
        val fresh = client.ensureFreshToken(sent)
        val first = chain.proceed(
            if (fresh == sent) request else request.newBuilder().header("Authorization", "Bearer $fresh").build()
        )
        if (first.code != 401) return first
        val recovered = client.recoverSessionToken(fresh) ?: return first
        if (recovered == fresh) return first
        first.close()
        return chain.proceed(request.newBuilder().header("Authorization", "Bearer $recovered").build())
    }
}

/**
 * Puts the call's Authorization header back on the network request when a redirect left it
 * out, so a followed redirect on the account host stays signed in.
 */
class AuthRestoreInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val original = chain.call().request()
        val auth = original.header("Authorization")
        if (auth == null || request.header("Authorization") != null || request.url.host != original.url.host) {
            return chain.proceed(request)
        }
        return chain.proceed(request.newBuilder().header("Authorization", auth).build())
    }
}

/** The listener of account sync calls: WebSyncSocketListener keeps them in AccountApiClient.seenKeys. */
typealias AccountSyncEventListener = WebSyncSocketListener
