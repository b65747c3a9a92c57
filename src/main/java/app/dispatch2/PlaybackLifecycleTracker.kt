package app.dispatch2

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.compat.StreamHelper
import tv.mitalin.iptv.IptvApplication
import tv.mitalin.iptv.util.PlaybackState

/**
 * Counts started activities. When the last one stops, StreamHelper.onActivityLifecycleChanged
 * releases the player (a phone with background playback on keeps it); once it is released, task 0
 * of [DispatchRunnable] is posted, which resets the playback settings unless an activity has
 * started again by the time it runs.
 */
class PlaybackLifecycleTracker(private val application: IptvApplication) : Application.ActivityLifecycleCallbacks {
    var startedCount = 0

    private val handler = Handler(Looper.getMainLooper())
    private val releaseTask = DispatchRunnable(0, this)

    override fun onActivityStarted(activity: Activity) {
        startedCount++
        IptvApplication.isInForeground = true
        handler.removeCallbacks(releaseTask)
    }

    override fun onActivityStopped(activity: Activity) {
        // Clamped so an unmatched stop cannot push the count below zero.
        startedCount = (startedCount - 1).coerceAtLeast(0)
        if (startedCount == 0) {
            IptvApplication.isInForeground = false
            // StreamHelper releases the player, but keeps it on a phone with background playback on.
            StreamHelper.onActivityLifecycleChanged(activity, false, activity.isChangingConfigurations)
            if (PlaybackState.player == null) handler.post(releaseTask)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityResumed(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit
}
