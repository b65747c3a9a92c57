/*
 * Restores a channel on the home screen, using the given saved channel or else the last played
 * one, looked up on the IO dispatcher. The result is dropped if the activity is no longer resumed
 * or the active profile changed during the lookup. Otherwise the restored category is selected,
 * and the channel is either played or only has its category selected.
 */
package app.home.channels

import android.content.Context
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.util.PlaybackState

suspend fun TvHomeActivity.tuneChannel(
        profileName: String,
        initialChannel: Saved?,
        openPlayer: Boolean
) {
    val channelToRestore = withContext(Dispatchers.IO) {
        if (initialChannel != null) {
            viewModel.getChannelByStreamId(initialChannel.playlistId, initialChannel.streamId)
        } else {
            viewModel.getLastPlayedChannel()
        }
    }
    // The lookup suspended, so the activity may have closed or left the foreground meanwhile;
    // returning here leaves every field untouched.
    if (isFinishing || isDestroyed || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
        return
    }
    val activeProfileName =
            getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
                    .getString("active_profile", "Default") ?: "Default"
    // A profile switch during the lookup makes this result stale; a missing preference counts as
    // "Default".
    if (activeProfileName != profileName) {
        return
    }
    autoHideEnabled = false
    categoryLocked = false
    // The auto-hide and lock flags above are reset even when there is nothing to restore.
    if (channelToRestore == null) {
        lastCategoryId = null
        return
    }
    val restoreCategory =
            viewModel.getRestoredCategory(initialChannel?.categoryId, channelToRestore)
    selectedCategoryId2 = restoreCategory?.categoryId
    val sameCategory = lastCategoryId != null && lastCategoryId == selectedCategory?.categoryId
    // Stream URLs with the stalker scheme skip preparation when the player is about to open.
    val isStalker = openPlayer && channelToRestore.streamUrl.startsWith("stalker:")
    if (PlaybackState.mediaSessionHolder == null && !isStalker) { prepareChannel(channelToRestore) }
    if (openPlayer) {
        playChannel(channelToRestore, null, sameCategory)
    } else {
        selectCategoryForChannel(channelToRestore, false)
    }
    lastCategoryId = null
}
