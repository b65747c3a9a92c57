/*
 * Reports busy while EpgSyncWorker has an active sync or an active sync scope.
 */
package epg.sync

import tv.mitalin.iptv.data.worker.EpgSyncWorker

internal object SyncBusyCheck : () -> Boolean {

  override fun invoke(): Boolean =
    EpgSyncWorker.activeSync != null
      || EpgSyncWorker.syncScope.isActive()
}
