package tv.mitalin.iptv.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

/**
 * WorkManager worker that uploads the settings of the account given by the
 * "account" input key.
 */
class AccountSettingsUploadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = try {
        // A missing "account" input is passed on as an empty id.
        val accountId = inputData.getString("account") ?: ""
        AccountSyncManager.pushAccountSafely(applicationContext, accountId)
        Result.success()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of being reported as a failed
        // run.
        throw e
    } catch (e: Exception) {
        // Any other exception ends the work as failed, with no retry.
        Result.failure()
    }
}
