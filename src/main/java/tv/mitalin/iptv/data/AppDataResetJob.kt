/*
 * Resets the app's local data. It cancels all WorkManager work, then clears the account,
 * entitlement, parental, database, cache, file and SharedPreferences stores. After that it writes
 * a single Default profile, reinstalls the default addon and drops in-memory caches. Each step
 * sits in its own runCatching, so a step that throws is skipped and the later steps still run.
 */
package tv.mitalin.iptv.data

import android.content.Context
import app.tracking.TraktSyncCache
import tv.mitalin.iptv.addon.AddonMetaCache
import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.addon.AddonStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.server.ServersBrowseActivity
import java.io.File

class AppDataResetJob(private val hostContext: Context) {
    suspend fun run(): Result<Unit> {
        val appContext = hostContext.applicationContext

        runCatching {
            androidx.work.WorkManager.getInstance(appContext).cancelAllWork()
        }

        runCatching { AccountSessionStore(appContext).clearSession() }
        runCatching { EntitlementManager(appContext).clearEntitlement() }
        runCatching { ParentalControl(appContext).reset() }
        runCatching { AppDatabase.getInstance(appContext).clearAllTables() }
        runCatching { CatalogueCache(appContext).clear() }
        runCatching { File(appContext.cacheDir, "account_fields_v1").deleteRecursively() }
        runCatching { File(appContext.filesDir, "synced_epg_plans").deleteRecursively() }
        runCatching {
            val logosDir = File(appContext.applicationContext.filesDir, "custom_logos")
            if (logosDir.exists()) {
                logosDir.deleteRecursively()
            }
        }
        runCatching {
            TraktSyncCache.clearMemory()
            // The inner runCatching means a failed delete still lets refresh() run, while a throw
            // from clearMemory() skips both later calls.
            runCatching { File(appContext.applicationContext.filesDir, "trakt_sync_v1").deleteRecursively() }
            TraktSyncCache.refresh()
        }

        // Clear every known SharedPreferences store.
        LocalStoreRegistry.storeNames.forEach { storeName ->
            runCatching {
                appContext.getSharedPreferences(storeName, Context.MODE_PRIVATE).edit().clear().commit()
            }
        }

        // Clears and deletes the account_sync_* and media_servers_store_* prefs files found on disk.
        runCatching {
            // listFiles() returns null when the folder is missing, so nothing runs then. A file
            // such as account_sync_a.xml is matched by its name with .xml removed, which is
            // account_sync_a.
            File(appContext.applicationInfo.dataDir, "shared_prefs").listFiles()?.forEach { prefsFile ->
                val storeName = prefsFile.name.removeSuffix(".xml")
                if (
                    storeName.startsWith("account_sync_") ||
                    storeName.startsWith("media_servers_store_")
                ) {
                    // Clearing through getSharedPreferences before deleting the file also empties
                    // the copy this process holds in memory. Deleting only the file would leave
                    // those cached values readable.
                    appContext.getSharedPreferences(storeName, Context.MODE_PRIVATE).edit().clear().commit()
                    prefsFile.delete()
                }
            }
        }

        runCatching {
            // This runs after the bulk clears, so the single Default profile written here is the
            // one that remains.
            appContext.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE).edit()
                .putString("active_profile", "Default")
                .putStringSet("profiles_list", setOf("Default"))
                .commit()
        }

        runCatching {
            AddonRepository(AddonStore(appContext)).ensureDefaultAddonInstalled()
        }

        runCatching { ChannelCache.getInstance(appContext).invalidate() }
        runCatching { AddonMetaCache.clear() }
        runCatching { ServersBrowseActivity.cachedState = null }
        // Only this last step's outcome is returned. Earlier failures are dropped by their own
        // runCatching, and apply() writes in the background, so success does not mean the data is
        // on disk yet.
        return runCatching {
            appContext.getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE).edit().clear().apply()
        }
    }
}
