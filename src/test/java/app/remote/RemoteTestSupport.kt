package app.remote

import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * Runs [work] off the main thread while the test thread keeps the main looper turning, so the
 * remote server can hand work to the main thread the way it does on a device.
 */
internal fun <T> offMain(work: () -> T): T {
    val executor = Executors.newSingleThreadExecutor()
    try {
        val future = executor.submit(Callable { work() })
        val deadline = System.currentTimeMillis() + 20_000L
        while (!future.isDone && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return future.get(1, TimeUnit.SECONDS)
    } finally {
        executor.shutdownNow()
    }
}

/** One HTTP exchange with the TV's remote server on loopback: the status and the JSON answer. */
internal fun tvCall(port: Int, method: String, path: String, body: JSONObject? = null, token: String? = null): Pair<Int, JSONObject> =
    offMain {
        val request = Request.Builder().url("http://127.0.0.1:$port$path").apply {
            if (token != null) header("Authorization", "Bearer $token")
            if (method == "POST") post((body ?: JSONObject()).toString().toRequestBody("application/json".toMediaType())) else get()
        }.build()
        OkHttpClient().newCall(request).execute().use { response ->
            response.code to JSONObject(response.body?.string().orEmpty().ifBlank { "{}" })
        }
    }
