/*
 * Uploads a JSON backup to Google Drive in one multipart/related request, with a metadata part
 * followed by the content part, and maps the response to a DriveBackupFile. A failure while
 * getting the token, an HTTP error or a parse error is returned as a failed Result rather than
 * thrown.
 */
package tv.mitalin.iptv.data

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.UUID
import org.json.JSONObject

/**
 * Uploader for Google Drive backups using a multipart upload.
 */
class DriveBackupUploader(
    private val authStore: DriveBackupStore,
    private val jsonContent: String,
    private val fileName: String
) {

    suspend fun upload(): Result<DriveBackupFile> = runCatching {
        val accessToken = authStore.getValidAccessToken()

        val fileMetadata = JSONObject().apply {
            put("name", fileName)
            put("mimeType", "application/json")
            put("description", "Acmeview portable backup archive")
        }

        val boundary = UUID.randomUUID().toString()

        val metadataBody = fileMetadata.toString().toRequestBody(JSON_MEDIA_TYPE)
        val contentBody = jsonContent.toRequestBody(JSON_MEDIA_TYPE)

        // Drive expects the metadata part before the media part, so the order of the two addPart
        // calls matters.
        val multipartBody = MultipartBody.Builder(boundary)
            .setType("multipart/related".toMediaType())
            .addPart(metadataBody)
            .addPart(contentBody)
            .build()

        // The fields parameter limits the response to the four values parsed below.
        val request = Request.Builder()
            .url("https://www.googleapis.com/upload/drive/v3/files?uploadType=multipart&fields=id,name,modifiedTime,size")
            .header("Authorization", "Bearer $accessToken")
            .post(multipartBody)
            .build()

        // The call blocks the current thread, and use closes the response on every path.
        ChannelHelper.httpClient().newCall(request).execute().use { response ->
            val bodyString = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                val errMsg = DriveBackupStore.parseErrorMessage(bodyString)
                throw IOException("Google Drive upload failed (HTTP ${response.code}): $errMsg")
            }

            // A missing id throws and fails the Result. A missing size gives "0" and so 0 bytes;
            // the content length is used only when size is not numeric.
            val json = JSONObject(bodyString)
            DriveBackupFile(
                id = json.getString("id"),
                name = json.optString("name", fileName),
                modifiedTime = json.optString("modifiedTime", ""),
                sizeBytes = json.optString("size", "0").toLongOrNull()
                    ?: jsonContent.toByteArray().size.toLong()
            )
        }
    }

    private companion object {
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
