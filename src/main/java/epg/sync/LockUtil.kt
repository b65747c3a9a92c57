package epg.sync

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * One lock for the bulk writes to the guide tables: the import transactions, expiry, the
 * de-duplication pass, clearing and the search index take turns under it.
 */
object LockUtil {
  private val mutex = Mutex()

  suspend fun <T> withLock(block: suspend () -> T): T = mutex.withLock { block() }
}
