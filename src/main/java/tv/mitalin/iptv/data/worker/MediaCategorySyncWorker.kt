/*
 * Pulls fresh login details for one local playlist from the account service and writes them into
 * that playlist's row. Input data names the local id and the account playlist id, and the stored
 * session supplies the token. Every run takes the single permit of a companion semaphore. Within
 * the process, only one refresh runs at a time, so two workers cannot interleave their read and
 * update of a row.
 */
package tv.mitalin.iptv.data.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AccountApiClient
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.SecureStringStore
import tv.mitalin.iptv.data.db.AppDatabase

class MediaCategorySyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    /**
     * Refreshes the login of the playlist [KEY_PLAYLIST_ID] from its account playlist
     * [KEY_WEB_PLAYLIST_ID] (/api/playlists/credentials) on the IO dispatcher. No session or no
     * stored credentials leaves the playlist as it is; a failed request is retried.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        categoryCache.withPermit {
            val playlistId = inputData.getLong(KEY_PLAYLIST_ID, -1L)
            val webPlaylistId = inputData.getString(KEY_WEB_PLAYLIST_ID)
            val session = AccountSessionStore(applicationContext).readSession()
            // Missing ids or no session end as success, so WorkManager does not retry input that
            // cannot succeed. An id of 0 still passes this check.
            if (playlistId < 0L || webPlaylistId.isNullOrBlank() || session == null) return@withPermit Result.success()
            val credentials = try {
                AccountApiClient(applicationContext).fetchPlaylistCredentials(session.token, webPlaylistId)
            } catch (e: Exception) {
                // Any exception from the request, such as a network error, asks for a retry. A
                // null reply falls through to success.
                return@withPermit Result.retry()
            } ?: return@withPermit Result.success()
            // Absent keys and JSON nulls both give null, so those fields keep their stored values
            // below.
            fun field(name: String): String? = credentials.get(name)?.takeUnless { it.isJsonNull }?.asString
            val dao = AppDatabase.getInstance(applicationContext).playlistDao()
            // A playlist deleted meanwhile is skipped, not recreated.
            val entity = dao.getById(playlistId) ?: return@withPermit Result.success()
            // Only fields present in the reply change, and the password is encrypted before
            // storage. For example, a reply of {"username":"a"} keeps the old server and password.
            dao.update(
                entity.copy(
                    serverUrl = field("serverUrl") ?: entity.serverUrl,
                    username = field("username") ?: entity.username,
                    password = field("password")?.let { SecureStringStore.encrypt(applicationContext, it) } ?: entity.password,
                )
            )
            Result.success()
        }
    }

    companion object {
        private val gson = Gson()
        /**
         * Single permit: a second worker suspends at withPermit until the first finishes.
         */
        private val categoryCache = Semaphore(1)

        const val KEY_PLAYLIST_ID = "playlist_id"
        const val KEY_WEB_PLAYLIST_ID = "web_playlist_id"
    }
}
