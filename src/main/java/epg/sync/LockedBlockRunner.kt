/*
 * Runs a ManualEpgClear while holding the owner.gate mutex, so the clear suspends until that mutex
 * is free.
 */
package epg.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

class LockedBlockRunner(private val owner: JobHolder, private val block: ManualEpgClear) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    owner.gate.withLock {
      block()
    }
  }
}
