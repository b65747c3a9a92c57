package app.server.browse

import tv.mitalin.iptv.ui.server.ServersBrowseActivity

/**
 * Pulls remote continue-watching entries into local storage and returns the outcome as a [Result].
 */
class PullContinueWatchingResultCoroutine(@JvmField val activity: ServersBrowseActivity) {
    suspend fun invoke(): Result<Unit> {
        // Unlike the swallowing variant, any failure is kept in the returned Result for the
        // caller.
        return runCatching {
            activity.repo.pullRemoteContinueWatchingToLocal()
        }
    }
}
