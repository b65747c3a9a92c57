package tv.mitalin.iptv.data

import android.app.Activity
import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Uploads the collected support log off the main thread and reports the outcome
 * back on it.
 * - A non-2xx response or a reply without "ok" yields no result.
 * - When there is no result and the log exceeds 300 000 chars, a shorter capture
 *   (or the tail of the first one) is handed to the UI instead.
 */
public class SupportLogUploader(
    private val context: Context,
    private val activity: Activity,
    private val subject: String,
    private val deviceModel: String,
    private val appVersion: String,
    private val session: MitalinSession?
) : Runnable {

    override fun run() {
        // Captures more than the 300 000-char fallback, so a failed upload can hand back a shorter
        // copy.
        val logs = ChannelHelper.collectLogs(context, 380000)
        // Stays 0 when the request throws before any response arrives; the UI still receives it.
        var responseCode = 0
        val result = runCatching {
            val baseUrl = "https://support-portal.example".trimEnd('/')
            val payload = ChannelHelper.buildLogPayload(subject, logs, deviceModel, appVersion, session?.email)
            val connection = URL("$baseUrl/api/support/logs").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 12000
            connection.readTimeout = 25000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            val token = session?.token
            // Without a non-blank token the upload goes out with no Authorization header.
            if (!token.isNullOrBlank()) {
                connection.setRequestProperty("Authorization", "Bearer " + session?.token)
            }
            try {
                connection.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
                responseCode = connection.responseCode
                // A non-2xx code skips reading the body and yields a null result.
                if (responseCode !in 200..299) {
                    null
                } else {
                    val json = connection.inputStream.bufferedReader().use { JSONObject(it.readText()) }
                    if (json.optBoolean("ok")) json else null
                }
            } finally {
                // Runs even when writing or parsing throws; runCatching then turns that exception
                // into a null result.
                connection.disconnect()
            }
        }.getOrNull()
        // Only a failed upload shrinks the copy; if recollecting throws, the last 300 000 chars of
        // the first capture are kept.
        val uploadedLogs = if (result == null && logs.length > 300000) {
            runCatching { ChannelHelper.collectLogs(context, 300000) }.getOrElse { logs.takeLast(300000) }
        } else {
            logs
        }
        // The result dialog must be shown on the activity's main thread.
        activity.runOnUiThread { showSupportLogResult(activity, result, uploadedLogs, responseCode) }
    }
}

/**
 * Tells the user how the upload went. After a failure the log can still be shared another way
 * (mail, messaging), as plain text.
 */
private fun showSupportLogResult(activity: Activity, result: JSONObject?, logs: String, responseCode: Int) {
    if (activity.isFinishing || activity.isDestroyed) return
    val builder = android.app.AlertDialog.Builder(activity)
    if (result != null) {
        val reference = result.optString("id").takeIf { it.isNotBlank() }
        builder.setTitle("Support log sent")
            .setMessage(if (reference != null) "Reference: $reference" else "Thank you. The log was received.")
            .setPositiveButton(android.R.string.ok, null)
    } else {
        val reason = if (responseCode > 0) "The server answered HTTP $responseCode." else "The server could not be reached."
        builder.setTitle("Support log not sent")
            .setMessage("$reason You can share the log another way instead.")
            .setPositiveButton("Share") { _, _ ->
                val share = android.content.Intent(android.content.Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(android.content.Intent.EXTRA_TEXT, logs)
                runCatching { activity.startActivity(android.content.Intent.createChooser(share, "Share support log")) }
            }
            .setNegativeButton(android.R.string.cancel, null)
    }
    builder.show()
}
