package tv.mitalin.iptv.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/**
 * Receives the start and stop alarms RecordingScheduler sets and hands them, with every extra of
 * the recording, to [RecordingService].
 */
class RecordingAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        if (action != RecordingService.ACTION_START && action != RecordingService.ACTION_STOP) return
        val serviceIntent = Intent(context, RecordingService::class.java)
            .setAction(action)
            .putExtras(intent)
        if (action == RecordingService.ACTION_START) {
            ContextCompat.startForegroundService(context, serviceIntent)
        } else if (RecordingService.active) {
            // A stop alarm only matters while a recording runs.
            context.startService(serviceIntent)
        }
    }
}
