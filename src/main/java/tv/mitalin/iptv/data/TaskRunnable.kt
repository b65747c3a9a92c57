/*
 * Runs one deferred action chosen by kind, casting payload to the type that action needs, so a
 * payload of the wrong type throws ClassCastException. Kinds 0 and 1 swallow errors from their
 * work, kind 2 ignores only a failure to lower thread priority, and any kind other than 0 to 4
 * cancels payload as a Job.
 */
package tv.mitalin.iptv.data

import android.os.Process
import android.util.Log
import kotlinx.coroutines.Job

// Runnable whose task is chosen by `kind`; `payload` is the object that task works on.
class TaskRunnable(
    val kind: Int,
    val payload: Any,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val log = payload as DiagnosticLog
                // The flag is cleared before flushing so a later write can schedule another flush;
                // with no app context nothing is flushed.
                log.flushScheduled = false
                val context = log.appContext ?: return
                try {
                    log.flush(context)
                } catch (_: Throwable) {
                }
            }
            1 -> {
                val block = payload as () -> Any?
                try {
                    block.invoke()
                } catch (_: Throwable) {
                }
            }
            2 -> {
                try {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                } catch (_: Throwable) {
                }
                (payload as Runnable).run()
            }
            3 -> {
                val service = payload as RecordingService
                service.httpClient().dispatcher.executorService.shutdown()
            }
            4 -> {
                val helper = payload as tv.mitalin.iptv.util.PlayerTransitionHelper
                helper.transitioning = false
                // Restore the base elevation of the player view
                helper.playerView.translationZ = helper.baseElevation
                // Bring the overlays back to the front
                for (view in helper.overlaidViews) {
                    // Overlays are raised in list order, so the last one ends on top.
                    helper.container.bringChildToFront(view)
                }
            }
            else -> {
                (payload as Job).cancel(null)
            }
        }
    }
}
