/*
 * Syncs sports profile preferences and reloads the feed when the sync changed the active profile's
 * portable preferences. Snapshots are compared by equality, so any change shows up as a
 * difference.
 */
package app.sports.hub

import android.content.Context
import java.util.concurrent.CancellationException
import tv.mitalin.iptv.data.sports.SportsPortablePreferences
import tv.mitalin.iptv.data.sports.SportsProfileSync
import tv.mitalin.iptv.ui.sports.SportsHubActivity

suspend fun SportsHubActivity.profileSyncJob() {
    try {
        fun portableFor(profile: String) = SportsPortablePreferences(
            this,
            profile,
        ).snapshot()
        // Taken before the sync, so the sync's effect can be compared afterwards.
        val before = portableFor(profile = getSharedPreferences("profile_prefs", Context.MODE_PRIVATE).getString("active_profile", "Default") ?: "Default")
        SportsProfileSync.sync(this)
        // The active profile name is read again, so the snapshot belongs to whichever profile is
        // active after the sync.
        val after = portableFor(profile = getSharedPreferences("profile_prefs", Context.MODE_PRIVATE).getString("active_profile", "Default") ?: "Default")
        // The feed reloads only when the preferences changed and no dialog is open.
        if (before != after && dialog == null) { showFeedLoading(); loadFeed(false) }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being treated as a failed sync.
        throw e
    } catch (e: Exception) {
        // Any other failure falls back to reporting a change.
        SportsProfileSync.changed(this)
    }
}
