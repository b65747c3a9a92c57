package app.player

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import app.compat.StreamHelper

/**
 * Moves and finishes the app's tasks. A player shown in picture-in-picture runs in a task of its
 * own, which the login and home screens bring back or close.
 */
object TvTaskHelper {
    /**
     * Set while the app moves its own tasks; a stop of the tracked activity then drops the
     * tracking instead of arming the cold-start redirect.
     */
    @JvmField
    @Volatile
    var suppressed: Boolean = false

    /** True while an activity of the app is in picture-in-picture. */
    @JvmStatic
    fun isPipActive(): Boolean = StreamHelper.getPipActivity() != null

    /**
     * Brings the task of the picture-in-picture activity to the front. False when there is none
     * or its task is gone.
     */
    @JvmStatic
    fun restoreTask(activity: Activity, moveToFront: Boolean): Boolean {
        val pip = StreamHelper.getPipActivity() ?: return false
        val task = appTasks(activity).firstOrNull { taskIdOf(it) == pip.taskId } ?: return false
        if (moveToFront) {
            suppressed = true
            task.moveToFront()
        }
        return true
    }

    /** Closes the picture-in-picture player together with its task. */
    @JvmStatic
    fun finishPlayerTask(activity: Activity) {
        val pip = StreamHelper.getPipActivity() ?: return
        if (pip === activity) return
        val task = appTasks(activity).firstOrNull { taskIdOf(it) == pip.taskId }
        if (task != null) task.finishAndRemoveTask() else pip.finishAndRemoveTask()
    }

    /**
     * Finishes the app's tasks from list position [fromIndex] on, except the task [keepTaskId].
     * An app task is always finished together with its recents entry, whatever
     * [removeFromRecents] says.
     */
    @JvmStatic
    fun finishOtherTasks(context: Context, keepTaskId: Int, fromIndex: Int, removeFromRecents: Boolean) {
        appTasks(context).drop(fromIndex.coerceAtLeast(0)).filter { taskIdOf(it) != keepTaskId }.forEach { task ->
            runCatching { task.finishAndRemoveTask() }
        }
    }

    private fun appTasks(context: Context): List<ActivityManager.AppTask> =
        (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.appTasks.orEmpty()

    @Suppress("DEPRECATION")
    private fun taskIdOf(task: ActivityManager.AppTask): Int {
        val info = runCatching { task.taskInfo }.getOrNull() ?: return -1
        return if (Build.VERSION.SDK_INT >= 29) info.taskId else info.persistentId
    }
}
