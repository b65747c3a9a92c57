package tv.mitalin.iptv.data.sports

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

// Background run of SportsProfileSync. A "generation" counter in the
// "sports_sync_work" preferences marks profile changes; the worker stores the
// generation it has synced as "acknowledged".
//
//  • inputData flag `changes_only=true`: sync only when the generation has not
//    been acknowledged yet.
//  • Without that flag: a device that is not a TV syncs every time; a TV
//    (television ui mode, leanback or television feature) still syncs only for
//    an unacknowledged generation.
class SportsProfileSyncWorker(
        context: Context,
        params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result { return try {
        val prefs = applicationContext.getSharedPreferences("sports_sync_work", Context.MODE_PRIVATE)
        val gen = prefs.getLong("generation", 0L)
        // A default of -1 makes the initial generation 0 count as unacknowledged, so the first run
        // always syncs.
        val acknowledged = prefs.getLong("acknowledged", -1L)
        val flagSet = gen > acknowledged
        var forced = flagSet
        if (!inputData.getBoolean("changes_only", false)) {
            val um = applicationContext.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            val modeTv = (um?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION)
            val pm = applicationContext.packageManager
            val hasLb =
                    pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                            pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
            // Only a device showing none of the three TV signals is forced. A TV still falls
            // through to the generation check.
            if (!modeTv && !hasLb) {
                forced = true
            }
        }
        if (!forced) {
            return Result.success()
        }
        SportsProfileSync.sync(applicationContext)
        // Ack only after the sync has finished, with the generation read before it started.
        check(prefs.edit().putLong("acknowledged", gen).commit())
        Result.success()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        Result.retry()
    } }
}
