/*
 * Lists JSON files on Google Drive whose names contain mitalin-backup, newest modified first, and
 * returns them as a Result. It gets an access token from the store and calls the Drive v3 files
 * endpoint with the shared HTTP client. Each returned file becomes a DriveBackupFile.
 */
package tv.mitalin.iptv.data

import java.io.IOException
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

internal class DriveBackupLister(
    private val client: DriveBackupStore,
    private val pageSize: Int
) {
/**
 * runCatching returns any failure as a failed Result: a token error, a non-success status or
 * malformed JSON.
 */
suspend fun list(): Result<List<DriveBackupFile>> = runCatching {
    val token = client.getValidAccessToken()
    val query = "trashed = false and mimeType = 'application/json' and name contains 'mitalin-backup'"
    val encodedQuery = URLEncoder.encode(query, "UTF-8")
    // A page size of 0 becomes 1, and 200 becomes 50.
    val effectivePageSize = pageSize.coerceIn(1, 50)
    val url = "https://www.googleapis.com/drive/v3/files?q=$encodedQuery&pageSize=$effectivePageSize&orderBy=modifiedTime%20desc&fields=files(id,name,modifiedTime,size)"
    val builder = okhttp3.Request.Builder()
    builder.url(url)
    builder.header("Authorization", "Bearer $token")
    builder.get()
    val request = builder.build()
    ChannelHelper.client().newCall(request).execute().use { response ->
        val body = response.body?.string().orEmpty()
        // The body is read before the status check so that Drive's error message can go into the
        // exception.
        if (!response.isSuccessful) throw IOException("Google Drive list failed (HTTP ${response.code}): ${DriveBackupStore.parseErrorMessage(body)}")
        val root = JSONObject(body)
        // If the files array is missing, the result is an empty list.
        val asFiles = root.optJSONArray("files") ?: JSONArray()
        buildList(asFiles.length()) {
            for (i in 0 until asFiles.length()) {
                val obj = asFiles.optJSONObject(i) ?: continue
                val id = obj.optString("id", "").trim()
                // Files without a non-blank id are skipped. A size that is missing or not a number
                // counts as 0.
                if (id.isEmpty()) continue
                add(DriveBackupFile(
                    id = id,
                    name = obj.optString("name", "mitalin-backup.json"),
                    modifiedTime = obj.optString("modifiedTime", ""),
                    sizeBytes = obj.optString("size", "0").toLongOrNull() ?: 0L
                ))
            }
        }
    }
}
}
