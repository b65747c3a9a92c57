/*
 * Loads category ids for a playlist on the IO dispatcher. Back on the caller's context, it hides
 * those groups and releases the notifier.
 */
package app.settings

import android.app.Activity
import app.home.channels.ActivityRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.ui.home.TvHomeActivity

internal suspend fun loadPlaylists(
    activity: Activity?,
    repository: PlaylistSettingsStore,
    state: GroupRef,
    notifier: ActivityRef,
    homeActivity: TvHomeActivity,
    store: GroupSettingsStore
) {
    val categories = withContext(Dispatchers.IO) {
        LoadCategoryIdsCoroutine(homeActivity, state, store).invoke(this)
    }

    // A null activity counts as alive; otherwise it must be neither finishing nor destroyed.
    val isAlive =
        (activity == null || activity.isFinishing.not()) &&
            (activity == null || activity.isDestroyed.not())

    // An empty result hides nothing and leaves the notifier unreleased.
    if (isAlive && categories.isEmpty().not()) {
        repository.hideGroups(state.playlistId, categories)
        notifier.release()
    }
}
