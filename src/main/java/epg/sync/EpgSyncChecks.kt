package epg.sync

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import tv.mitalin.iptv.data.EpgSettingsStore
import tv.mitalin.iptv.data.worker.EpgSyncWorker

// The liveness check and the status line run at most once a second while a guide streams in.
private const val CHECK_INTERVAL_MS = 1_000L

/**
 * Throws when the running guide update must stop: its coroutine was cancelled, the worker was
 * stopped, a newer run took over the run id, or the run passed its deadline (epoch ms).
 */
internal fun checkSyncAlive(
  scope: CoroutineScope,
  worker: EpgSyncWorker,
  lockId: Long,
  syncState: EpgSettingsStore,
  deadline: Long,
  progressRef: Ref.LongRef,
) {
  scope.ensureActive()
  if (worker.isStopped) throw CancellationException("EPG update stopped")
  if (syncState.getActiveRunId() != lockId.toString()) throw CancellationException("EPG update replaced by a newer run")
  if (System.currentTimeMillis() > deadline) throw IOException("EPG update took too long")
  progressRef.element = SystemClock.elapsedRealtime()
}

/** Runs [check] when a second has passed since the last liveness check recorded in [progressRef]. */
internal inline fun startProgressTimer(progressRef: Ref.LongRef, check: () -> Unit) {
  if (SystemClock.elapsedRealtime() - progressRef.element >= CHECK_INTERVAL_MS) check()
}

/** The checks the guide download and parse run while a source streams in. */
internal object EpgSyncChecks {

  /**
   * Stops the source when the job is cancelled (every call) and, at most once a second (timed by
   * [lastCheck]), when the worker stopped, the run [runId] is no longer the active one or the
   * [deadline] (epoch ms) passed.
   */
  fun runSourceCheck(
    job: Job,
    worker: EpgSyncWorker,
    deadline: Long,
    settings: EpgSettingsStore,
    runId: Long,
    lastCheck: Ref.LongRef,
  ) {
    if (!job.isActive) throw CancellationException("EPG update cancelled")
    val now = SystemClock.elapsedRealtime()
    if (now - lastCheck.element < CHECK_INTERVAL_MS) return
    lastCheck.element = now
    if (worker.isStopped) throw CancellationException("EPG update stopped")
    if (settings.getActiveRunId() != runId.toString()) throw CancellationException("EPG update replaced by a newer run")
    if (System.currentTimeMillis() > deadline) throw IOException("EPG update took too long")
  }

  /** Runs a queued check; the check throttles itself on [lastCheck]. */
  fun launchCheck(lastCheck: Ref.LongRef, action: () -> Any?) {
    action()
  }

  /**
   * Writes [message] as the guide's update status while run [runId] is still the active one, at
   * most once a second unless [force]. [lastMessage] keeps the last line written, so a repeat is
   * skipped.
   */
  fun logProgress(
    deadline: Long,
    settings: EpgSettingsStore,
    lastMessage: Ref.ObjectRef<*>,
    lastLog: Ref.LongRef,
    runId: Long,
    message: String,
    force: Boolean,
  ) {
    val now = SystemClock.elapsedRealtime()
    if (!force && now - lastLog.element < CHECK_INTERVAL_MS) return
    if (lastMessage.element == message) return
    if (settings.getActiveRunId() != runId.toString()) return
    lastLog.element = now
    @Suppress("UNCHECKED_CAST")
    (lastMessage as Ref.ObjectRef<Any?>).element = message
    settings.setLastUpdateStatus(message)
  }
}
