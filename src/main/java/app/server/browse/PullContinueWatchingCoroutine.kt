package app.server.browse

import tv.mitalin.iptv.ui.server.ServersBrowseActivity

/**
 * Pulls remote continue-watching entries into local storage, ignoring failures.
 */
class PullContinueWatchingCoroutine(@JvmField val activity: ServersBrowseActivity) {
    suspend fun invoke() {
        // Failures are swallowed, so the caller gets no sign of whether the pull succeeded.
        runCatching {
            activity.repo.pullRemoteContinueWatchingToLocal()
        }
    }
}
