/*
 * Renders one directory into the file browser dialog. It records the directory as current, shows
 * its path and clears the list. It then adds a storage row, a parent row when the parent is
 * readable, and a scanning placeholder, and launches loadFileList in the given scope. The rows
 * added synchronously sit above whatever loadFileList adds later. The parent row and loadFileList
 * both receive renderDirRef, so they can navigate by calling whatever renderer that Ref holds.
 */
package app.ui

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File
import java.text.SimpleDateFormat

class FolderRenderer(
    private val currentDirRef: kotlin.jvm.internal.Ref.ObjectRef<File>,
    private val pathLabel: TextView,
    private val listLayout: LinearLayout,
    private val activity: Activity,
    private val scaleFn: ScaleFunction,
    private val storageCallback: () -> Unit,
    private val scope: CoroutineScope,
    private val dialog: Dialog,
    private val renderDirRef: kotlin.jvm.internal.Ref.ObjectRef<((File, Boolean) -> Unit)?>,
    private val selectMode: Boolean,
    private val selectedSet: Set<String>,
    private val dateFormat: SimpleDateFormat,
    private val onFileSelected: (Uri?) -> Unit,
) : (File, Boolean) -> Unit {

    override fun invoke(targetDir: File, _microAnim: Boolean) {
        // Updated first, so the current directory is set before the asynchronous scan finishes.
        currentDirRef.element = targetDir
        pathLabel.text = targetDir.absolutePath
        listLayout.removeAllViews()

        // ── Storage notice / permission gate ──────────────────────────────────
        val sdkInt = Build.VERSION.SDK_INT
        // Below SDK 30 a permission row appears only when neither Downloads nor the external
        // storage root can be listed and READ_EXTERNAL_STORAGE is not granted.
        if (sdkInt < 30) {
            val ext  = Environment.getExternalStorageDirectory()
            val dl   = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS)
            // Readability is checked together with a non-null listFiles, which returns null for a
            // directory that cannot be listed.
            val canDl  = dl.canRead()  && dl.listFiles() != null
            val canExt = ext.canRead() && ext.listFiles() != null
            val hasPermission = ContextCompat.checkSelfPermission(
                activity, Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED

            if (!canDl && !canExt && !hasPermission) {
                // The row requests the permission with request code 3; the list is not redrawn
                // here, which is why the text asks the user to press Refresh.
                listLayout.addView(
                    DialogHelper.createMenuItem(
                        activity, scaleFn,
                        "⚠ Grant storage permission to view Downloads & USB files",
                        "Select here to allow file access on this device, then return and press Refresh",
                        true,
                        { ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 3) }
                    )
                )
            }
        } else {
            // Android 11+: point to app storage and the system picker.
            listLayout.addView(
                DialogHelper.createMenuItem(
                    activity, scaleFn,
                    "Velora app storage (no all-files permission needed)",
                    "Use System picker (X-plore/SAF) for other TV folders, or velora.example",
                    true,
                    { dialog.dismiss(); storageCallback() }
                )
            )
        }

        // .. (parent)
        val parent = targetDir.parentFile
        // A root directory has no parent, and an unreadable parent is left out; the row navigates
        // through DirCallback with mode 1.
        if (parent != null && parent.canRead()) {
            listLayout.addView(
                DialogHelper.createMenuItem(
                    activity, scaleFn,
                    "⬆  .. (Parent folder)",
                    parent.absolutePath, false,
                    DirCallback(renderDirRef, parent, 1)
                )
            )
        }

        // Placeholder added after the notice and parent rows, then handed to loadFileList
        // together with the list.
        val scanning = TextView(activity).apply {
            text = "Scanning folder…"
            textSize = 13f
            setTextColor(Color.parseColor("#9CA3AF"))
            setPadding(scaleFn(12), scaleFn(12), scaleFn(12), scaleFn(12))
        }
        listLayout.addView(scanning)

        // loadFileList receives the list and the placeholder together; a picked file reaches
        // onFileSelected as a file Uri.
        scope.launch {
            loadFileList(
                listLayout,
                scanning,
                selectMode,
                activity,
                scaleFn,
                targetDir,
                _microAnim,
                selectedSet,
                dateFormat,
                { file -> onFileSelected(Uri.fromFile(file)) },
                dialog,
                renderDirRef
            )
        }
    }
}
