/*
 * Clears the guide on request: first the database under LockUtil, then the programme cache and
 * source completions, with a status update before and after.
 */
package epg.sync

import android.content.Context
import android.content.Intent
import tv.mitalin.iptv.data.EpgSettingsStore
import tv.mitalin.iptv.data.ProgrammeCache
import tv.mitalin.iptv.data.describeGuideError

class ManualEpgClear(private val context: Context) : suspend () -> Unit {
  override suspend fun invoke() {
    val prefs = EpgSettingsStore(context)
    try {
      prefs.setLastUpdateStatus("Clearing locally stored guide data...")
      LockUtil.withLock(EpgClearDatabase(context))
      ProgrammeCache.instance.clear()
      prefs.clearSourceCompletions()
      prefs.setLastUpdateStatus("EPG cleared manually")
    }
    catch (e: Exception) {
      prefs.setLastUpdateStatus("Could not clear EPG: ${describeGuideError(e)}")
      throw e
    }
    finally {
      // The completion broadcast goes out on success and failure alike, limited to this app's
      // package.
      context.sendBroadcast(Intent("tv.mitalin.iptv.action.EPG_SYNC_COMPLETE").putExtra("extra_epg_changed", true).setPackage(context.packageName))
    }
  }
}
