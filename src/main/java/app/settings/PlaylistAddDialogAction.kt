package app.settings

import android.content.Intent
import android.widget.Toast

/**
 * The add-playlist dialog's fixed buttons, by [kind]: 2 picks the local file, 3 goes back from the
 * review to the form, 4 closes the dialog once the playlist is added, 5 cancels the source
 * chooser, 6 is the notice being cancelled and 7 the notice accepted (the dialog opens on the
 * chooser).
 */
class PlaylistAddDialogAction(private val setup: PlaylistSetupDialog, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            2 -> {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                // Devices without a document picker get a message instead of a crash.
                runCatching { setup.filePickerLauncher.launch(intent) }
                    .onFailure { Toast.makeText(setup.activity, "System file picker is not available on this device", Toast.LENGTH_SHORT).show() }
            }
            3 -> setup.showPlaylistForm(null)
            4, 5 -> setup.close()
            6 -> setup.disclaimerPending = false
            else -> {
                setup.disclaimerPending = false
                setup.open()
            }
        }
    }
}
