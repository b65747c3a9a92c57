/*
 * Handles system broadcasts so that scheduled work and auto-start survive reboots, permission
 * changes and app updates. Every action first passes the user-unlocked check on API 24 and later,
 * then is dispatched: an exact-alarm permission change re-arms recordings, a package replacement
 * runs the update cleanup, and every other action goes through boot rescheduling and the
 * auto-start decision. The auto-start path picks the addons browser or the home screen and falls
 * back to the login screen if that launch throws.
 */
package tv.mitalin.iptv.data

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.UserManager
import tv.mitalin.iptv.IptvApplication
import tv.mitalin.iptv.addon.AddonStore
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.login.LoginActivity
import tv.mitalin.iptv.util.AccountPrefs
import tv.mitalin.iptv.util.AppUpdateManager

/**
 * Re-schedules reminders and recordings after the device boots, handles the
 * exact-alarm permission change and package updates, and optionally auto-starts
 * the app on boot or when the device wakes up.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without an action is ignored.
        val action = intent.action ?: return
        val appContext = context.applicationContext

        // Besides the two standard boot actions, two vendor quick-boot actions are treated as a
        // boot.
        val isBootAction = action == Intent.ACTION_BOOT_COMPLETED ||
            action == Intent.ACTION_LOCKED_BOOT_COMPLETED ||
            action == "android.intent.action.QUICKBOOT_POWERON" ||
            action == "com.htc.intent.action.QUICKBOOT_POWERON"
        // Screen-on and the end of a screen saver count as the user being present for the wake
        // auto-start.
        val isUserPresent = action == Intent.ACTION_USER_PRESENT ||
            action == Intent.ACTION_SCREEN_ON ||
            action == Intent.ACTION_DREAMING_STOPPED

        // Nothing is done while the user is still locked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val userManager = appContext.getSystemService(Context.USER_SERVICE) as? UserManager
            // While the user is still locked, for example on a locked-boot broadcast before
            // unlock, the receiver does nothing at all.
            if (userManager != null && !userManager.isUserUnlocked) {
                return
            }
        }

        when (action) {
            // Once exact alarms may be scheduled, re-arm the scheduled recordings
            "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED" -> {
                // canScheduleExactAlarms only exists from API 31, so older devices skip this
                // branch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val alarmManager = appContext.getSystemService(AlarmManager::class.java)
                    if (alarmManager != null && alarmManager.canScheduleExactAlarms()) {
                        RecordingScheduler.rescheduleRecordings(appContext)
                    }
                }
            }

            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                AppUpdateManager.cleanUpCompletedUpdate(appContext, cancelled = true)
            }

            else -> {
                if (isBootAction) {
                    // Each reschedule is wrapped on its own, so a failure in reminders does not
                    // stop recordings and neither one stops the auto-start check.
                    runCatching { IptvSettings.rescheduleReminders(appContext) }
                    runCatching { RecordingScheduler.rescheduleRecordings(appContext) }
                }

                // If the account preferences cannot be opened, no auto-start is attempted.
                val prefs = runCatching { AccountPrefs(appContext) }.getOrNull() ?: return
                // For example, a screen-on broadcast with auto_start_on_wake true but
                // IptvApplication.startupComplete already true gives false, so nothing is
                // launched.
                val shouldStart = when {
                    isBootAction -> prefs.prefs.getBoolean("auto_start_on_boot", false)
                    isUserPresent -> prefs.prefs.getBoolean("auto_start_on_wake", false) &&
                        !IptvApplication.startupComplete
                    else -> false
                }
                if (!shouldStart) return

                val launchCtx = appContext.applicationContext
                // If reading the addon launch setting fails, the home activity is used.
                val useAddons = runCatching { AddonStore(launchCtx).launchToAddons }.getOrDefault(false)
                val target = if (useAddons) AddonsBrowseActivity::class.java else TvHomeActivity::class.java
                val activityIntent = Intent(launchCtx, target).apply {
                    // NEW_TASK is needed because a receiver's context is not an activity, and
                    // REORDER_TO_FRONT brings an existing instance forward instead of stacking a
                    // new one.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                }
                val failed = runCatching { launchCtx.startActivity(activityIntent) }.isFailure
                // A failure of the fallback launch is swallowed as well.
                if (failed) {
                    runCatching {
                        val fallback = Intent(launchCtx, LoginActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        }
                        launchCtx.startActivity(fallback)
                    }
                }
            }
        }
    }
}
