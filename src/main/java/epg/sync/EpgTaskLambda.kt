/*
 * Kind 0 stops EPG work and records a clearing status, 1 builds a PlaylistSettingsStore, 2 shows
 * an upsell dialog, and any other value applies the diagnostic logging setting.
 */
package epg.sync

import android.content.Context
import androidx.core.content.edit
import app.kotlin.SyncCoordinator
import app.ui.DialogHelper
import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.data.DiagnosticLog
import tv.mitalin.iptv.data.PlaylistSettingsStore

// Runs one of several small tasks, chosen by kind.
class EpgTaskLambda(private val context: Context, private val kind: Int) : Lambda<Any>(0), () -> Any {
  override fun invoke(): Any = when (kind) {
    0 -> {
      SyncCoordinator.cancelEpgRequests(context)
      context.getSharedPreferences("epg_settings_prefs", Context.MODE_PRIVATE).edit { putString("last_update_status", "Clearing EPG; stopping current update...") }
      SyncCoordinator.cancelRunningEpgWorker()
      Unit
    }
    1 -> PlaylistSettingsStore(context)
    2 -> {
      DialogHelper.showPremiumUpsell(context, "Group Management", null, 12)
      Unit
    }
    else -> {
      // Logging counts as enabled when no preference is stored. When it is enabled, stale log
      // files are deleted; otherwise pending buffered entries are dropped under bufferLock.
      DiagnosticLog.loggingOverride = context.applicationContext.getSharedPreferences("diagnostic_log_prefs", Context.MODE_PRIVATE).getBoolean("diagnostic_logging_enabled", true)
      if (DiagnosticLog.loggingOverride == true) {
        DiagnosticLog.deleteStaleFiles(context)
      } else {
        synchronized(DiagnosticLog.bufferLock) { DiagnosticLog.pending.clear() }
      }
      Unit
    }
  }
}
