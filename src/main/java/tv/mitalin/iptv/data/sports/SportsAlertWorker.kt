/*
 * Posts a single reminder notification for one sports event, after a series of checks, each of
 * which can end the run quietly. The run stops if the input profile is not the active one, if
 * sports_hub is not entitled, or if parental policy blocks live content. It also stops if no
 * event, team, league or sport alert still matches, if the start time is missing or already past,
 * if notification permission is denied, or if this start was already delivered. Every path returns
 * success, so WorkManager never retries a reminder. The notification opens SportsHubActivity and
 * is keyed by the hash of the event key.
 */
package tv.mitalin.iptv.data.sports

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/** Shows one scheduled sports reminder notification. */
class SportsAlertWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val appContext = applicationContext
        val activeProfile =
            appContext.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
                .getString("active_profile", "Default") ?: "Default"
        if (activeProfile != inputData.getString("profile")) return Result.success()
        if (!EntitlementManager(appContext).loadEntitlement().hasFeature("sports_hub")) {
            return Result.success()
        }

        // Skip reminders when the active parental policy blocks live content.
        val parental = ParentalControl(appContext)
        // The rating is passed as null because the input data carries none for the event.
        val stillShowable = parental.activePolicy().live &&
            parental.isRatingAllowed(null)
        if (!stillShowable) return Result.success()
        val alerts = SportsAlerts(appContext)
        // Without a key there is nothing to match or identify the notification by, so the reminder
        // is dropped.
        val key = inputData.getString("key") ?: return Result.success()
        // Any one match keeps the reminder, so removing the event alert still lets it fire if the
        // teams, league or sport are followed.
        val itemStillWanted =
            alerts.contains("event", key) ||
                alerts.wantedTeams(
                    inputData.getString("home").orEmpty(),
                    inputData.getString("away").orEmpty(),
                    inputData.getString("home_name").orEmpty(),
                    inputData.getString("away_name").orEmpty(),
                    inputData.getString("sport").orEmpty(),
                ) ||
                alerts.contains("league", inputData.getString("league").orEmpty()) ||
                alerts.contains("sport", inputData.getString("sport").orEmpty())
        // The start is read in epoch seconds, like the clock comparison below, and a missing value
        // reads as 0, which the check below rejects.
        val startsAt = inputData.getLong("start", 0L)
        // Only an Int is accepted; any other stored type falls back to 15. A lead of 0 shows
        // "Starting shortly" and fires at the start itself, so it is not dropped for being past.
        val lead = inputData.keyValueMap["lead"] as? Int ?: 15
        // From Android 13 (TIRAMISU) posting needs the POST_NOTIFICATIONS runtime permission, and
        // without it the reminder is silently skipped.
        if (!itemStillWanted || startsAt <= 0L ||
            (lead != 0 && startsAt < System.currentTimeMillis() / 1000) ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                    appContext,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) != PackageManager.PERMISSION_GRANTED)
        ) {
            return Result.success()
        }
        // Skip alerts already delivered for this start time.
        if (alerts.delivered(key, startsAt)) return Result.success()

        val manager =
            appContext.getSystemService(Context.NOTIFICATION_SERVICE)
                as android.app.NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        // Channels exist only from Android O, and creating the same channel id again on each run
        // does not duplicate it.
        manager.createNotificationChannel(android.app.NotificationChannel("sports_reminders", "Sports reminders", android.app.NotificationManager.IMPORTANCE_HIGH))
        val open = Intent(appContext, SportsHubActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Using the key's hash as the request code gives each event its own PendingIntent, and
        // FLAG_IMMUTABLE is required on newer Android releases.
        val pending = PendingIntent.getActivity(
            appContext, key.hashCode(), open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(appContext, "sports_reminders")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(inputData.getString("title"))
            .setContentText(
                if (lead == 0) "Starting shortly" else "Starts in about $lead minutes",
            )
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // The same key yields the same id, so a repeat reminder for an event replaces the earlier
        // notification instead of stacking.
        manager.notify(key.hashCode(), notification)
        return Result.success()
    }
}
