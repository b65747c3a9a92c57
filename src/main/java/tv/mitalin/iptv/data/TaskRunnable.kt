package tv.mitalin.iptv.data

import android.os.Process
import android.util.Log
import androidx.work.impl.workers.ConstraintTrackingWorker

// Runnable whose task is chosen by `kind`; `payload` is the object that task works on.
class TaskRunnable(
    val kind: Int,
    val payload: Any,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val log = payload as DiagnosticLog
                // The flag is cleared before flushing so a new flush can be scheduled even when
                // this one fails or has no context.
                log.flushScheduled = false
                val context = log.appContext ?: return
                try {
                    log.flush(context)
                } catch (_: Throwable) {
                }
            }
            1 -> {
                val block = payload as N1.n_2
                // Exceptions are swallowed so they never escape run() on the executing thread.
                try {
                    block.invoke()
                } catch (_: Throwable) {
                }
            }
            2 -> {
                try {
                    // Lowering the priority is best effort; the payload runs even if it fails.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                } catch (_: Throwable) {
                }
                (payload as Runnable).run()
            }
            3 -> {
                val service = payload as RecordingService
                service.httpClient().engine.shutdown()
            }
            4 -> {
                val helper = payload as tv.mitalin.iptv.util.PlayerTransitionHelper
                // The transition flag is cleared before the views are restored.
                helper.transitioning = false
                // Restore the base elevation of the player view
                helper.playerView.translationZ = helper.baseElevation
                // Bring the overlays back to the front
                for (view in helper.overlaidViews) {
                    helper.container.bringChildToFront(view)
                }
            }
            5 -> {
                (payload as p.U_2).javaClass
            }
            6 -> {
                val worker = payload as ConstraintTrackingWorker
                if (worker.h.e is w0.a_2) return
                // The delegate worker's class name comes from the input data.
                val className = worker.inputData
                    .d("androidx.work.impl.workers.ConstraintTrackingWorker.ARGUMENT_CLASS_NAME")

                val logger = l0.s_2.d()
                // Without a class name the future is completed and nothing is delegated.
                if (className.isNullOrEmpty()) {
                    logger.b(
                        y0.a_2.a,
                        "No worker to delegate to."
                    )
                    worker.h.j(l0.n_2())
                    return
                }
                worker.i = worker.workerFactory.a(
                    worker.applicationContext,
                    className,
                    worker.e
                )

                // The factory could not build the delegate, so the same outcome as a missing class
                // name.
                if (worker.i == null) {
                    logger.a(
                        y0.a_2.a,
                        "No worker to delegate to."
                    )
                    worker.h.j(l0.n_2())
                    return
                }

                val workManager = m0.r_2.l0(worker.applicationContext)
                val workSpecDao = workManager.h.workSpecDao()
                val workSpec = (workSpecDao as u0.x_2).m(worker.id.toString())
                if (workSpec == null) {
                    worker.h.j(l0.n_2())
                    return
                }
                val constraintsTracker = P1.i3(
                    workManager.o
                )
                val dispatcher = (workManager.i as O.v_2).g as j1.Z_2
                val job = q0.j_2.a(constraintsTracker, workSpec, dispatcher, worker)
                // Queues a kind-7 TaskRunnable on worker.h; kind 7 reaches the else branch, which
                // calls b(null) on the job.
                worker.h.a(TaskRunnable(7, job), j.o_2(1))
                if (constraintsTracker.a(workSpec)) {
                    logger.a(
                        y0.a_2.a,
                        "Constraints met for delegate " + className
                    )
                    try {
                        // Non-null here, since a null delegate returned above.
                        val delegateFuture = worker.i!!.startWork()
                        delegateFuture.a(
                            androidx.media3.exoplayer.audio.g_2(worker, 22, delegateFuture),
                            worker.backgroundExecutor
                        )
                    } catch (th: Throwable) {
                        val str = y0.a_2.a
                        val message = "Delegated worker " + className + " threw exception in startWork."
                        // Level 3 is Log.DEBUG, so the stack trace is written only at debug
                        // verbosity or lower.
                        if (logger.a <= 3) {
                            Log.d(str, message, th)
                        }
                        // Under worker.f, flag g picks the retry result over the plain one.
                        synchronized(worker.f) {
                            if (worker.g) {
                                logger.a(
                                    str,
                                    "Constraints were unmet, Retrying."
                                )
                                worker.h.j(l0.o_2())
                            } else {
                                worker.h.j(l0.n_2())
                            }
                        }
                    }
                } else {
                    logger.a(
                        y0.a_2.a,
                        "Constraints not met for delegate $className. Requesting retry."
                    )
                    // Unmet constraints always request a retry instead of starting the delegate.
                    worker.h.j(l0.o_2())
                }
            }
            else -> {
                (payload as j1.m0_2).b(null)
            }
        }
    }
}
