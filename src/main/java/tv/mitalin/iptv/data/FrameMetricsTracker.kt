/*
 * Lifecycle callbacks that count started activities to log foreground and background changes. When
 * diagnostic logging is on and the API level is at least N, each started activity also gets a
 * frame-metrics listener that fills a FrameStats. On stop, the listener is removed and a summary
 * is logged. Frame callbacks and summaries both run on one background handler kept in
 * handlerProvider.
 */
package tv.mitalin.iptv.data

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import kotlin.jvm.internal.Ref

internal class FrameMetricsTracker(
    private val handlerProvider: Ref.ObjectRef<Handler?>,
) : Application.ActivityLifecycleCallbacks {
    /**
     * Counts starts minus stops. A change from 0 to 1 logs foreground and a change from 1 to 0
     * logs background. For example, starting A and then B, then stopping A, leaves a count of 1
     * and logs nothing.
     */
    private var startedActivityCount = 0
    private val activeListeners = HashMap<Activity, Pair<FrameMetricsListener, FrameStats>>()
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) {
        startedActivityCount += 1
        if (startedActivityCount == 1) {
            DiagnosticLog.log("app", 10, "foreground", "app-fg")
        }
        // The count is updated before this check, so foreground tracking happens even when frame
        // metrics are skipped.
        if (!DiagnosticLog.isLoggingEnabled() || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return
        val stats = FrameStats().apply {
            // Stores the elapsedRealtime start time. The stop summary subtracts it to get shownMs.
            totalNanos = SystemClock.elapsedRealtime()
        }
        val listener = FrameMetricsListener(stats)
        runCatching {
            activity.window.addOnFrameMetricsAvailableListener(listener, handler(handlerProvider))
        }.onSuccess {
            // An entry is stored only when registration succeeded, so onActivityStopped never
            // removes a listener that was never added.
            activeListeners[activity] = listener to stats
        }
    }
    override fun onActivityResumed(activity: Activity) {
        DiagnosticLog.log("ui", 30, "resume ${activity.javaClass.simpleName}", "ui")
    }
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) {
        activeListeners.remove(activity)?.let { (listener, stats) ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                runCatching { activity.window.removeOnFrameMetricsAvailableListener(listener) }
            }
            // The summary is posted to the same handler that delivers frame callbacks. It
            // therefore runs after callbacks already queued there and reads the stats on the
            // thread that writes them.
            handler(handlerProvider).post {
                DiagnosticLog.log(
                    tag = "perf",
                    message = "frames ${activity.javaClass.simpleName} " +
                        "total=${stats.totalFrames} slow=${stats.slowFrames} frozen=${stats.frozenFrames} " +
                        "shownMs=${SystemClock.elapsedRealtime() - stats.totalNanos}",
                    rateKey = "frames",
                )
            }
        }
        // coerceAtLeast(0) keeps the count from going negative when a stop arrives without a
        // counted start.
        startedActivityCount = (startedActivityCount - 1).coerceAtLeast(0)
        if (startedActivityCount == 0) {
            DiagnosticLog.log("app", 10, "background", "app-fg")
        }
    }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    // The frame listeners and the summaries share one background handler, made on first use.
    private fun handler(holder: Ref.ObjectRef<Handler?>): Handler =
        holder.element ?: Handler(HandlerThread("FrameMetrics").apply { start() }.looper).also { holder.element = it }

    /**
     * Drops any entry that onActivityStopped did not remove, so the map keeps no reference to a
     * destroyed activity.
     */
    override fun onActivityDestroyed(activity: Activity) {
        activeListeners.remove(activity)
    }
}
