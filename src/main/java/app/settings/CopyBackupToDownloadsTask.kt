/*
 * Copies a backup file's text into Downloads under the same name, and gives null on any failure.
 */
package app.settings

import android.net.Uri
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import java.io.File

fun copyBackupToDownloadsTask(activity: SettingsHubActivity, file: File): Uri? {
        // The whole file is read into memory first. runCatching turns any read or save exception
        // into null.
        return kotlin.runCatching { activity.backupManager.saveToDownloads(file.name, file.readText()) }.getOrNull()
    }
