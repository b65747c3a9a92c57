/*
 * Suspend routine for setting a picked image as a channel's logo. It first notes whether a valid
 * logo already exists, then saves the image on the IO dispatcher. Back on the caller's context it
 * stores the saved path and shows a toast. Only if both the save and the store succeed does it
 * close the dialog and run the callback.
 */
package app.ui

import android.app.Dialog
import android.net.Uri
import android.widget.Toast
import app.host.HostActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.CustomLogoSaver
import tv.mitalin.iptv.data.PlaylistRefreshStore
import tv.mitalin.iptv.data.model.Channel

/**
 * Saves the image at [logoUrl] as the channel's logo on a background dispatcher and stores it as
 * the override; on success the dialog is dismissed and [onSaved] runs.
 */
class LogoUrlLoader(
    val cache: PlaylistRefreshStore,
    val playlist: Channel,
    val activity: HostActivity,
    val logoUrl: Uri,
    val dialog: Dialog,
    val onSaved: () -> Any?,
) {
    suspend fun invoke() {
        val existing = cache.getLocalLogo(playlist.streamId, playlist.playlistId)
        // Read before the save so a replaced logo can be told apart from a first one.
        val hadExisting = existing != null && ChannelHelper.validLogoOrNull(existing) != null
        val savedPath = withContext(Dispatchers.IO) {
            CustomLogoSaver(activity, logoUrl, playlist.playlistId, playlist.streamId).save()
        }
        // If the activity is gone after the save, nothing is stored and no toast is shown.
        if (activity.isFinishing || activity.isDestroyed) return
        val path = savedPath
        // A null path or a failed store gives a single error toast and leaves the dialog open.
        if (path == null || !cache.storeLogoPath(playlist.playlistId, playlist.streamId, path)) {
            Toast.makeText(activity, "Could not load the selected image.", Toast.LENGTH_SHORT).show()
            return
        }
        // Account sync runs only when a valid logo was replaced.
        if (hadExisting) AccountSyncManager.saveAccountChange(activity.applicationContext)
        Toast.makeText(activity, R.string.logo_set, Toast.LENGTH_SHORT).show()
        dialog.dismiss()
        onSaved.invoke()
    }
}
