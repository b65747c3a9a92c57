/*
 * Purges expired EPG programmes in resumable, time-limited slices, with the checkpoint kept in
 * SharedPreferences. run returns early if a pass with the current retention setting finished
 * within 24 hours. It also returns early, rescheduling the periodic work, when search was recently
 * active or skipCheck reports busy. Otherwise saveCheckpoint fixes an upper programme id and a
 * cutoff time, and each loop step purges one batch from the stored after id. When the budget runs
 * out it saves progress and reschedules. On completion it prunes channel sources, clears the
 * checkpoint and records the completion time and retention days.
 */
package epg.sync

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Log
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import app.search.SearchTimingState
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import tv.mitalin.iptv.data.EpgSyncHelper
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgDao
import tv.mitalin.iptv.data.worker.EpgMaintenanceWorker

internal class ExpiryMaintenance(
  private val worker: EpgMaintenanceWorker,
  private val skipCheck: () -> Boolean,
  private val budgetMs: Long
) {

  /**
   * Starts a fresh pass. It stores the current last programme id as the upper bound and sets the
   * cutoff to keptDays before now in Unix seconds, so 7 days is 604,800 seconds back. It resets
   * after to 0 and writes everything synchronously.
   */
  private suspend fun saveCheckpoint(
    through: Ref.LongRef, dao: EpgDao, cutoff: Ref.LongRef,
    after: Ref.LongRef, passDays: Ref.IntRef,
    prefs: SharedPreferences, keptDays: Int
  ) {
    through.element = dao.lastProgrammeId()
    cutoff.element = System.currentTimeMillis() / 1000 - keptDays.toLong() * 86400
    after.element = 0L
    passDays.element = keptDays
    prefs.edit()
      .putLong("through", through.element)
      .putLong("cutoff", cutoff.element)
      .putLong("after", 0L)
      .putInt("pass_days", keptDays)
      .commit()
  }

  suspend fun CoroutineScope.run(): Any {
    val prefs = worker.applicationContext.getSharedPreferences("epg_expiry_maintenance", Context.MODE_PRIVATE)
    val pastDaysKept = worker.applicationContext.getSharedPreferences(
      "epg_settings_prefs", Context.MODE_PRIVATE
    ).getInt("past_days_to_keep", 7)
    val nowMs = System.currentTimeMillis()
    // Skips only if the last finished pass used the same retention and ended under 24 hours ago. A
    // negative difference, as after the clock is set back, fails the range check and the pass
    // runs.
    if (
      prefs.getInt("days", -1) == pastDaysKept &&
      nowMs - prefs.getLong("completed", 0L) in 0 until TimeUnit.HOURS.toMillis(24)
    ) return ListenableWorker.Result.success()

    if (SearchTimingState.isRecentlyActive() || skipCheck.invoke()) {
      // Blocks for up to 10 seconds until the periodic work update is applied.
      WorkManager.getInstance(worker.applicationContext).enqueueUniquePeriodicWork(EpgMaintenanceWorker.WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, EpgMaintenanceWorker.periodicRequest(30L)).result.get(10L, TimeUnit.SECONDS)
      return ListenableWorker.Result.success()
    }

    val db = AppDatabase.getInstance(worker.applicationContext)
    val dao = db.epgDao()
    val through = Ref.LongRef()
    through.element = prefs.getLong("through", -1L)
    val cutoff = Ref.LongRef()
    cutoff.element = prefs.getLong("cutoff", 0L)
    val after = Ref.LongRef()
    after.element = prefs.getLong("after", 0L)
    val passDays = Ref.IntRef()
    passDays.element = prefs.getInt("pass_days", -1)
    val syncHelper = EpgSyncHelper(dao)
    // Start of this slice on the monotonic clock; the budget check measures elapsed time from it.
    val budgetDeadline = SystemClock.elapsedRealtime()
    try {
      // A missing checkpoint, or one made for another retention, starts a new pass; otherwise the
      // saved position is resumed.
      if (through.element < 0L || cutoff.element == 0L || passDays.element != pastDaysKept) {
        saveCheckpoint(through, dao, cutoff, after, passDays, prefs, pastDaysKept)
      }
      var currentPastDays = pastDaysKept
      while (true) {
        ensureActive()
        // Re-read on every iteration, so a retention change mid-pass restarts the pass with a new
        // cutoff.
        currentPastDays = worker.applicationContext
          .getSharedPreferences("epg_settings_prefs", Context.MODE_PRIVATE)
          .getInt("past_days_to_keep", 7)
        if (currentPastDays != passDays.element) {
          saveCheckpoint(through, dao, cutoff, after, passDays, prefs, currentPastDays)
        }
        val purge = syncHelper.purgeExpiredEpg(after.element, through.element, cutoff.element)
        after.element = purge.afterId
        // Progress is saved asynchronously after each batch; the budget exit below writes it with
        // commit before returning.
        prefs.edit().putLong("after", after.element).apply()
        if (purge.complete) {
          // Pruning runs under the same lock as the dedup runner's table changes.
          LockUtil.withLock { dao.pruneChannelSources() }
          break
        }
        delay(40L)
        // Time budget for this slice used up: keep the checkpoint and continue in a later run
        if (SystemClock.elapsedRealtime() - budgetDeadline >= budgetMs) {
          prefs.edit().putLong("after", after.element).commit()
          WorkManager.getInstance(worker.applicationContext).enqueueUniquePeriodicWork(EpgMaintenanceWorker.WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, EpgMaintenanceWorker.periodicRequest(2L)).result.get(10L, TimeUnit.SECONDS)
          return ListenableWorker.Result.success()
        }
      }
      // Clearing the checkpoint makes the next run start a new pass; days and completed feed the
      // 24-hour check at the top.
      prefs.edit()
        .remove("after")
        .remove("through")
        .remove("cutoff")
        .remove("pass_days")
        .putLong("completed", System.currentTimeMillis())
        .putInt("days", currentPastDays).commit()
      return ListenableWorker.Result.success()
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      // The checkpoint stays stored, and retry lets WorkManager resume the purge from it.
      Log.w("EpgMaintenance", "Expiry slice failed; checkpoint retained", e)
      return ListenableWorker.Result.retry()
    }
  }
}
