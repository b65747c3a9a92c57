/*
 * Sends each activity result to the step that matches the request kind given at construction.
 * Backup export and import, playlist file and folder picks, logo and recording folder trees, and a
 * settings-changed result are handled here. Most branches do nothing when the result is null. Work
 * that touches storage is launched as a coroutine rather than run inline.
 */
package app.settings

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tv.mitalin.iptv.IptvApplication
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class FolderPickCallback<O>(
    private val activity: SettingsHubActivity,
    private val kind: Int,
) : ActivityResultCallback<O> {

    override fun onActivityResult(result: O) {
        // The kind decides how the generic result is cast, so it must match the contract used to
        // register the launcher. A mismatch throws ClassCastException.
        when (kind.toInt()) {
            0 -> {
                val uri = result as Uri?
                if (uri != null) {
                    // The export options are read here, before the coroutine starts, so the job
                    // uses the options as they were when the pick finished.
                    val options = activity.exportOptions
                    activity.lifecycleScope.launch {
                        backupExportJob(activity, uri, options)
                    }
                }
            }
            1 -> {
                val uri = result as Uri?
                if (uri != null) {
                    activity.lifecycleScope.launch {
                        importBackupUriTask(activity, uri)
                    }
                }
            }
            2 -> {
                val uri = result as Uri?
                if (uri != null) {
                    val context = activity.applicationContext
                    // This is launched on the application-wide scope rather than the activity's
                    // lifecycleScope, which is cancelled when the activity is destroyed. It uses
                    // the application context.
                    IptvApplication.appScope.launch(Dispatchers.Main) {
                        importBackupFileTask(activity, context, uri)
                    }
                }
            }
            3 -> {
                val res = result as ActivityResult
                val data = res.data
                if (data != null) {
                    val picked = data.data
                    if (picked != null) {
                        try {
                            // Flag 1 is the read grant. A failure here still lets the URI reach
                            // the dialog below.
                            activity.contentResolver.takePersistableUriPermission(picked, 1)
                        } catch (e: Throwable) {
                            // failure to persist the permission is ignored
                        }
                        // The lazy helper is assumed to be a PlaylistSetupDialog. Any other type
                        // makes the cast throw.
                        val d = activity.lazyHelper.value
                        (d as PlaylistSetupDialog).onUriSelected(picked)
                    }
                }
            }
            4 -> {
                val uri = result as Uri?
                val messageToShare = activity.lastBackTimestamp
                // The id is cleared before the null check, so a cancelled pick cannot leave a
                // stale id for the next one.
                activity.lastBackTimestamp = null
                if (messageToShare != null && uri != null) {
                    // The picked file becomes the local playlist's file (lastBackTimestamp holds its id).
                    activity.lifecycleScope.launch(block = SaveFileAccessAction(activity, messageToShare, uri))
                }
            }
            5 -> {
                val tree = result as Uri?
                if (tree != null) {
                    // Unlike kind 3, a failure to persist the grant is not caught here, so the
                    // folder is saved only if the grant succeeds.
                    activity.contentResolver.takePersistableUriPermission(tree, 1)
                    activity.getSharedPreferences("local_logos", Context.MODE_PRIVATE).edit().putString("logo_folder_tree_uri", tree.toString()).apply()
                    Toast.makeText(activity, "Logo folder set", Toast.LENGTH_SHORT).show()
                    // Reopening the appearance settings shows the newly stored folder.
                    activity.showAppearanceSettings(null)
                }
            }
            6 -> {
                val tree = result as Uri?
                if (tree != null) {
                    // Flag 3 asks for both read and write grants on the recording tree.
                    activity.contentResolver.takePersistableUriPermission(tree, 3)
                    val store = activity.getSettingsRepository()
                    store.prefs.edit().putString("recording_folder_tree_uri", tree.toString()).apply()
                    Toast.makeText(activity, "Recording folder set", Toast.LENGTH_SHORT).show()
                    activity.showOtherSettings(null)
                }
            }
            7 -> {
                val res = result as ActivityResult
                // Any other result code is ignored.
                if (res.resultCode == Activity.RESULT_OK) {
                    activity.onSettingsChanged()
                }
            }
            else -> {
                // Unknown kinds are treated the same as kind 1, a backup import from a URI.
                val uri = result as Uri?
                if (uri != null) {
                    activity.lifecycleScope.launch {
                        importBackupUriTask(activity, uri)
                    }
                }
            }
        }
    }
}
