package app.player

import android.app.Activity
import android.content.Intent
import androidx.core.app.ActivityCompat

/** kind 0 sends the user to the home screen; other kinds recreate the activity. */
class ActivityRecreateTask(private val activity: Activity, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // Does nothing once the activity is finishing or destroyed.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val intent = Intent("android.intent.action.MAIN")
                    intent.addCategory("android.intent.category.HOME")
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                    try {
                        // The application context is tried first; the activity is used only if
                        // that throws, and a second failure is swallowed.
                        activity.applicationContext.startActivity(intent)
                    } catch (e: Exception) {
                        try {
                            activity.startActivity(intent)
                        } catch (e1: Exception) {
                            // Nothing left to try.
                        }
                    }
                }
            }
            else -> {
                // Unlike kind 0, only isFinishing is checked here.
                if (!activity.isFinishing) {
                    // API 28 and above recreate() directly; older versions relaunch through the
                    // activity thread when they can (androidx ActivityRecreator).
                    ActivityCompat.recreate(activity)
                }
            }
        }
    }
}
