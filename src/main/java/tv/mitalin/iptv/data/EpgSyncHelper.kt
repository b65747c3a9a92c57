package tv.mitalin.iptv.data

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import okhttp3.Response
import okhttp3.WebSocket
import epg.sync.LockUtil
import tv.mitalin.iptv.data.db.EpgDao
import kotlin.coroutines.coroutineContext

// Expired-EPG cleanup: page size and delete batch size
private const val EXPIRY_PAGE_SIZE = 500
private const val EXPIRY_DELETE_BATCH = 100

/**
 * Each constructor stores a different type in state, and each method casts it, so calling a method
 * meant for another constructor throws ClassCastException.
 */
class EpgSyncHelper {

    // An EpgDao, a channel topic, a URL counter map or a digit buffer, by constructor
    val state: Any

    constructor(dao: EpgDao) {
        state = dao
    }

    constructor(topic: String) {
        state = topic
    }

    /**
     * Kind 3 gives the URL counter map; every other value gives a digit buffer.
     */
    constructor(kind: Int) {
        state = when (kind) {
            3 -> LinkedHashMap<String, Int>()
            else -> StringBuilder()
        }
    }

    // Parses the buffered digits; null when the buffer is empty
    fun parseDigits(): Int? {
        val digits = state as StringBuilder
        if (digits.isEmpty()) return null
        // Non-numeric text or a number too big for Int also gives null.
        return digits.toString().toIntOrNull()
    }

    // Returns the URL's key, suffixed with its occurrence count from the second occurrence on
    fun dedupeStreamUrl(streamUrl: String): String {
        @Suppress("UNCHECKED_CAST")
        val seenUrls = state as LinkedHashMap<String, Int>
        // The URL is trimmed first, so copies that differ only in surrounding spaces share one
        // count.
        val fp = SyncedEpgPlan.fingerprintOf(streamUrl.trim())
        // merge stores 1 the first time and adds 1 after that. The third call for one URL returns
        // "fp-3", where fp is the fingerprint; the first returns fp alone.
        val count = seenUrls.merge(fp, 1) { a, b -> a + b } ?: 1
        val suffix = if (count > 1) "-$count" else ""
        return "$fp$suffix"
    }

    // Sends the Phoenix join for the topic on the opened socket, then starts its loop
    fun joinChannel(webSocket: WebSocket, response: Response) {
        AccountSyncManager.connected = false
        val join = JsonObject().apply {
            addProperty("topic", state as String)
            addProperty("event", "phx_join")
            addProperty("ref", "1")
            addProperty("join_ref", "1")
            // Self-broadcast and presence are turned off for this channel.
            add("payload", JsonParser.parseString("""{"config":{"broadcast":{"self":false},"presence":{"enabled":false},"private":false}}"""))
        }
        webSocket.send(join.toString())
        AccountSyncManager.syncScope.launch {
            keepPhoenixHeartbeat(webSocket)
        }
    }

    // Deletes the expired rows of one expiry page, in batches
    suspend fun purgeExpiredEpg(
        afterId: Long,
        batchEndId: Long,
        cutoff: Long
    ): SyncProgress {
        val dao = state as EpgDao
        // Stops before the page query if the sync was cancelled.
        coroutineContext.ensureActive()
        val page = dao.expiryPage(afterId, batchEndId)
        var deleted = 0
        val expiredIds = page.filter { it.endUnix < cutoff }.map { it.id }
        expiredIds.chunked(EXPIRY_DELETE_BATCH).forEach { batch ->
            coroutineContext.ensureActive()
            // Each batch takes the lock on its own, so the lock is released between batches.
            LockUtil.withLock {
                deleted += dao.deleteExpiredIds(batch, cutoff)
            }
        }
        // Paging ends on a short page or once the end id is reached. With an empty page the cursor
        // stays at afterId. Example: 500 rows ending at id 1200 with batchEndId 2000 give cursor
        // 1200, not finished.
        return SyncProgress(
            page.lastOrNull()?.id ?: afterId,
            page.size < EXPIRY_PAGE_SIZE || page.last().id >= batchEndId,
            deleted
        )
    }
}
