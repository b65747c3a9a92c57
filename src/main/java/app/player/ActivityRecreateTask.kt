package app.player

import android.app.Activity
import android.content.Intent
import android.os.Build
import androidx.core.app.d_2
import androidx.core.app.e_2
import com.google.common.util.concurrent.j_2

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
                    val sdk = Build.VERSION.SDK_INT
                    // On API 28 and above recreate() is used directly.
                    if (sdk >= 28) {
                        activity.recreate()
                    } else {
                        // Relaunch through the activity thread when reflection allows it, else plain recreate().
                        val usesRelaunch = sdk == 26 || sdk == 27
                        val relaunchMethod = e_2.f
                        val relaunched = run relaunch@{
                            // API 26 and 27 need relaunchMethod; if it is null, or both e_2.e and
                            // e_2.d are null, plain recreate() runs below.
                            if ((usesRelaunch && relaunchMethod == null) || (e_2.e == null && e_2.d == null)) {
                                return@relaunch false
                            }
                            try {
                                // A null token or activity thread also falls back to plain
                                // recreate().
                                val token = e_2.c.get(activity) ?: return@relaunch false
                                val activityThread = e_2.b.get(activity) ?: return@relaunch false
                                val application = activity.application
                                val callbacks = d_2(activity)
                                // Registered before the relaunch so the callbacks see it happen.
                                application.registerActivityLifecycleCallbacks(callbacks)
                                val handler = e_2.g
                                handler.post(j_2(callbacks, 5, token))
                                try {
                                    if (usesRelaunch) {
                                        relaunchMethod!!.invoke(
                                            activityThread, token, null, null, 0, false, null, null, false, false
                                        )
                                    } else {
                                        activity.recreate()
                                    }
                                } finally {
                                    // Posted in finally so it is queued whether or not the
                                    // relaunch throws.
                                    handler.post(j_2(application, 6, callbacks))
                                }
                                true
                            } catch (t: Throwable) {
                                // Any Throwable here leads to plain recreate() below.
                                false
                            }
                        }
                        if (!relaunched) {
                            activity.recreate()
                        }
                    }
                }
            }
        }
    }
}
