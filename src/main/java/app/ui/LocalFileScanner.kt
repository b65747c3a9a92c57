/*
 * scan does blocking file-system work and returns one Triple: the matches from the deep scan, the
 * visible folders of rootDir, and the visible files of rootDir. invoke lets the class serve as a
 * suspend lambda, but it runs scan on whatever dispatcher calls it and ignores the scope.
 */
package app.ui

import android.app.Activity
import android.os.Environment
import kotlinx.coroutines.CoroutineScope
import java.io.File

/**
 * Lists the visible folders and files of [rootDir] and, when files are wanted and
 * [allowedExtensions] is not empty, collects matching files from common storage locations.
 */
class LocalFileScanner(private val rootDir: File, private val topLevelOnly: Boolean, private val allowedExtensions: Set<String>, private val activity: Activity) : suspend (CoroutineScope) -> Triple<List<File>, List<File>, List<File>> {
    fun scan(): Triple<List<File>, List<File>, List<File>> {
            // A null result from listFiles, for an unreadable path or a non-directory, becomes an
            // empty list, so every output is then empty apart from the deep scan.
            val rootFiles = rootDir.listFiles()?.toList().orEmpty()
            val allFolders = rootFiles
                .filter { it.isDirectory && !it.name.startsWith(".") }
                .sortedWith(FileComparator(1))

            // With topLevelOnly set, only folders are returned and both file lists stay empty.
            val rootFilesOnly = if (topLevelOnly) {
                emptyList()
            } else {
                rootFiles
                    .filter { it.isFile && !it.name.startsWith(".") }
                    .sortedWith(Comparator<File> { a, b ->
                        val extA = allowedExtensions.any { a.name.lowercase().endsWith(it) }
                        val extB = allowedExtensions.any { b.name.lowercase().endsWith(it) }
                        if (extA == extB) a.name.lowercase().compareTo(b.name.lowercase())
                        else if (extA) -1 else 1
                    })
            }

            // The deep scan needs at least one extension, because nothing could match an empty
            // filter.
            val deepScanFiles = if (topLevelOnly || allowedExtensions.isEmpty()) {
                emptyList()
            } else {
                // Keyed by absolute path with putIfAbsent, so a file reached through overlapping
                // roots is kept once. For example, the public Downloads folder is listed directly
                // and also appears as the "download" child of the storage root.
                val found = LinkedHashMap<String, File>()
                val scanRoots = listOf<File>(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    Environment.getExternalStorageDirectory(),
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                ) + collectStorageLocations(activity).map { it.dir }

                // Each root is scanned directly, and any child folder named in the fixed set is
                // searched one level down. Deeper folders are never visited.
                for (scanRoot in scanRoots) {
                    try {
                        // Matching files directly in the root, plus one level into well-known backup folders
                        scanRoot.listFiles()?.forEach { dir ->
                            if (dir.isFile && DialogHelper.matchesFilter(dir, allowedExtensions)) {
                                found.putIfAbsent(dir.absolutePath, dir)
                            } else if (dir.isDirectory && !dir.name.startsWith(".") &&
                                dir.name.lowercase() in setOf("tivimate", "backups", "backup", "download", "downloads", "vistaplay", "iptv")
                            ) {
                                dir.listFiles()?.forEach { f ->
                                    if (f.isFile && DialogHelper.matchesFilter(f, allowedExtensions)) {
                                        found.putIfAbsent(f.absolutePath, f)
                                    }
                                }
                            }
                        }
                    } catch (_: Exception) {
                    }
                }
                // Only the first 15 files after sorting are kept, so the cap applies to the sorted
                // order and not to discovery order.
                found.values.sortedWith(FileComparator(0)).take(15)
            }

            return Triple(deepScanFiles, allFolders, rootFilesOnly)
        }

    override suspend fun invoke(scope: CoroutineScope): Triple<List<File>, List<File>, List<File>> = scan()
}

/**
 * The storage volumes the app can reach (internal storage, SD cards, USB drives): the root of each
 * volume above the app's own folder on it.
 */
fun collectStorageLocations(activity: Activity): List<StorageRoot> =
    activity.getExternalFilesDirs(null).filterNotNull().mapIndexed { index, appDir ->
        val root = File(appDir.absolutePath.substringBefore("/Android/data/"))
        // The first app folder is labelled as internal storage and later ones by index.
        // "/storage/ABCD-1234/Android/data/pkg/files" becomes the root "/storage/ABCD-1234". A
        // path without the marker is used whole.
        StorageRoot(root, if (index == 0) "Internal storage" else "External storage $index")
    }
