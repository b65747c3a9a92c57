/*
 * Posts a high-priority "Starting now" notification when a programme reminder broadcast arrives,
 * then deletes that reminder from ReminderStore by the id carried in the intent. The title extra
 * is required; channel name, timeout and action value only adjust the text, auto-dismissal and tap
 * behaviour. A tap opens the app's launch activity when one exists.
 */
package tv.mitalin.iptv.data

class ReminderReceiver : android.content.BroadcastReceiver() {
    override fun onReceive(context: android.content.Context, intent: android.content.Intent) {
        // Without a title nothing is posted and the reminder stays in the store.
        val title = intent.getStringExtra("extra_reminder_title") ?: return
        val channel = intent.getStringExtra("extra_reminder_channel").orEmpty()
        // A timeout of 0, the default, leaves the notification without auto-dismissal.
        val timeoutMs = intent.getLongExtra("extra_reminder_timeout_ms", 0L)
        val actionId = intent.getIntExtra("extra_reminder_action", 0)

        val manager = context.getSystemService(android.content.Context.NOTIFICATION_SERVICE)
            as android.app.NotificationManager

        // Channels exist only from API 26; re-creating an existing channel on each delivery does
        // not change its importance.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            manager.createNotificationChannel(
                android.app.NotificationChannel(
                    "programme_reminders",
                    "Programme reminders",
                    android.app.NotificationManager.IMPORTANCE_HIGH
                )
            )

        val launchIntent = context.packageManager
            .getLaunchIntentForPackage(context.packageName)
        // Request code 0 with FLAG_UPDATE_CURRENT means all reminders share one PendingIntent,
        // updated each time; no launch intent means no tap action.
        val contentIntent = launchIntent?.let {
            android.app.PendingIntent.getActivity(
                context, 0, it,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT or
                        android.app.PendingIntent.FLAG_IMMUTABLE
            )
        }

        var builder = androidx.core.app.NotificationCompat.Builder(context, "programme_reminders")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(if (channel.isBlank()) "Starting now" else "Starting now on $channel")
            .setAutoCancel(true)
            .setPriority(androidx.core.app.NotificationCompat.PRIORITY_HIGH)
            .setDefaults(androidx.core.app.NotificationCompat.DEFAULT_ALL)

        // An action value of 2 leaves the notification without a tap action.
        if (actionId != 2 && contentIntent != null) builder = builder.setContentIntent(contentIntent)
        if (timeoutMs > 0 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            builder = builder.setTimeoutAfter(timeoutMs)

        // The id comes from the clock, so each reminder gets its own notification instead of
        // replacing the previous one, unless two land in the same millisecond.
        manager.notify((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), builder.build())

        // The delivered reminder leaves the store, so a later reschedule does not post it again.
        ReminderStore(context).removeReminder(intent.getLongExtra("extra_reminder_id", 0L))
    }
}
