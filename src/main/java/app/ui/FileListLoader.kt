/*
 * Fills a file picker dialog's list container with the contents of one folder. The folder is
 * scanned on the IO dispatcher, and then the loading view is replaced by rows for recommended
 * files, subfolders and files, or by a help message when the folder has nothing to show. Folder
 * rows pass their folder to the renderer held in renderDirRef through DirCallback. File rows
 * dismiss the dialog and hand the file to onFileSelected. Every step after the scan edits views,
 * so the coroutine must resume on the UI thread.
 */
package app.ui

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.Build
import android.os.Environment
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadFileList(
    container: LinearLayout,
    loadingView: TextView,
    showExportPrompt: Boolean,
    activity: Activity,
    dp: (Int) -> Int,
    dir: File,
    focusFirst: Boolean,
    filterExtensions: Set<String>,
    sdf: SimpleDateFormat,
    onFileSelected: (File) -> Unit,
    dialog: Dialog,
    renderDirRef: Ref.ObjectRef<((File, Boolean) -> Unit)?>,
) {
    // The scan result is destructured by position as recommended files, subfolders, then all
    // files, and only this step leaves the caller's dispatcher.
    val (recommended, dirs, allFiles) = withContext(Dispatchers.IO) {
        LocalFileScanner(dir, showExportPrompt, filterExtensions, activity).scan()
    }

    // Remove the loading TextView
    container.removeView(loadingView)

    // Recommended files — only shown when viewing a files destination (not exportPrompt)
    if (!showExportPrompt && recommended.isNotEmpty()) {
        DialogHelper.addSectionHeader(activity, container, dp, "Found matching files on device")
        for (file in recommended) {
            // Sizes are whole kilobytes rounded down and clamped to at least 1. For example, a
            // 500-byte file shows 1 KB and a 3000-byte file shows 2 KB.
            val sizeKb = maxOf(1L, file.length() / 1024)
            container.addView(DialogHelper.createMenuItem(activity, dp,
                title = "★  " + file.name,
                subtitle = "${file.parentFile?.name ?: ""}/${file.name}  ·  ${sizeKb} KB  ·  ${(sdf.format(Date(file.lastModified())))}",
                isEnabled = true,
                onClick = { dialog.dismiss(); onFileSelected(file) }
            ))
        }
    }

    // All directories + files
    if (dirs.isNotEmpty() || allFiles.isNotEmpty()) {
        // A root folder such as "/" has an empty name, so its absolute path is shown instead.
        val folderName = dir.name.ifEmpty { dir.absolutePath }
        DialogHelper.addSectionHeader(activity, container, dp, "Contents of $folderName")
    }

    // Folder rows navigate rather than select: DirCallback looks up the renderer only when tapped,
    // so the rows can exist before the renderer is assigned.
    for (d in dirs) {
        container.addView(DialogHelper.createMenuItem(activity, dp,
            title = "📁  " + d.name,
            subtitle = "Folder",
            isEnabled = false,
            onClick = DirCallback(renderDirRef, d, 0)
        ))
    }
    for (file in allFiles) {
        // Files outside the extension filter are still listed, with isEnabled taken from this
        // check.
        val matchesFilter = DialogHelper.matchesFilter(file, filterExtensions)
        val sizeKb = maxOf(1L, file.length() / 1024)
        container.addView(DialogHelper.createMenuItem(
            activity, dp,
            title = "📄  ${file.name}",
            subtitle = "${sizeKb} KB  ·  ${sdf.format(Date(file.lastModified()))}",
            isEnabled = matchesFilter,
            onClick = { dialog.dismiss(); onFileSelected(file) }
        ))
    }

    if (dirs.isEmpty() && allFiles.isEmpty()) {
        val emptyMsg = TextView(activity)
        emptyMsg.text = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                // Android 11+: no storage permission check
                if (showExportPrompt) "No subfolders in this folder. Select '✓ Use this folder' above to save here, or '+ New folder' to create one."
                else "No matching files in ${dir.name}. Try App Backups, USB App Folder, or System picker above."
            }
            Build.VERSION.SDK_INT < Build.VERSION_CODES.R -> {
                // Android 10 and below: readable storage or READ_EXTERNAL_STORAGE
                val externalRoot = Environment.getExternalStorageDirectory()
                val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                // Access counts as present if the public Downloads folder or the external storage
                // root can be read and listed, or if READ_EXTERNAL_STORAGE is granted.
                // File.listFiles returns null when a directory cannot be listed.
                val hasAccess = (downloads.canRead() && downloads.listFiles() != null) ||
                        (externalRoot.canRead() && externalRoot.listFiles() != null) ||
                        androidx.core.content.ContextCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE") == android.content.pm.PackageManager.PERMISSION_GRANTED
                if (!hasAccess) {
                    "Storage access is required to list files in ${dir.absolutePath}. Select 'Grant storage permission' above."
                } else {
                    if (showExportPrompt) "No subfolders in this folder. Select '✓ Use this folder' above to save here, or '+ New folder' to create one."
                    else "No matching files in ${dir.name}. Try App Backups, USB App Folder, or System picker above."
                }
            }
            else -> {
                if (showExportPrompt) "No subfolders in this folder. Select '✓ Use this folder' above to save here, or '+ New folder' to create one."
                else "No matching files in ${dir.name}. Try App Backups, USB App Folder, or System picker above."
            }
        }
        emptyMsg.textSize = 13f
        emptyMsg.setTextColor(Color.parseColor("#9CA3AF"))
        emptyMsg.setPadding(dp(12), dp(14), dp(12), dp(14))
        container.addView(emptyMsg)
    }
    if (focusFirst) {
        // Posting defers the focus request until the rows just added are attached. The first child
        // may be a section header or the empty message rather than a file row.
        container.post { container.getChildAt(0)?.requestFocus() }
    }
}
