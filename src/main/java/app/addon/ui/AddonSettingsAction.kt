/*
 * Maps a numeric actionId to one click handler of the addon settings screen, so each row can hold
 * an instance as a plain () -> Unit. Handlers either start work in the activity's lifecycleScope,
 * change the activity's store, playback or layout settings and rebuild the affected section, or
 * open other screens. Others show a text input dialog whose callback writes the entered value
 * back. Any id outside 0 to 9 falls to the regex input dialog.
 */
package app.addon.ui

import android.content.Intent
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.SimpleCache
import app.server.browse.ServerLibraryReorderLauncher
import app.ui.DialogHelper
import java.io.File
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.addon.AddonStore
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.ui.addon.AddonManagerActivity
import tv.mitalin.iptv.ui.addon.AddonSettingsActivity
import tv.mitalin.iptv.ui.server.ServerManagerActivity
import tv.mitalin.iptv.util.CacheHolder

// Click action of a row on the addon settings screen, chosen by actionId.
internal class AddonSettingsAction(private val activity: AddonSettingsActivity, private val actionId: Int) : () -> Unit {
    override fun invoke() {
        when (actionId) {
            0 -> {
                activity.lifecycleScope.launch { ClearContinueWatchingJob(activity).run() }
            }
            1 -> {
                // Holding CacheHolder.lock keeps the release, the null reset and the delete
                // together, so code taking the same lock never sees the released cache in between.
                synchronized(CacheHolder.lock) {
                    val cacheDir = activity.applicationContext.cacheDir
                    val file = File(cacheDir, "vod_cache")
                    val provider = StandaloneDatabaseProvider(activity.applicationContext)
                    // The shared cache has to be released before its folder can be deleted
                    runCatching { CacheHolder.cache?.release() }
                    // Nulling the field keeps the released instance out of CacheHolder.
                    CacheHolder.cache = null
                    // runCatching swallows failures of release and delete, so the provider is
                    // still closed and the toast still shows.
                    runCatching { SimpleCache.delete(file, provider) }
                    provider.close()
                }
                Toast.makeText(activity, "VOD cache cleared", Toast.LENGTH_SHORT).show()
            }
            2 -> {
                activity.store.resetToAddons()
                activity.playback.resetAll()
                activity.layout.resetAll()
                Toast.makeText(activity, R.string.addon_settings_reset_done, Toast.LENGTH_SHORT).show()
                // The reset touches three settings stores but rebuilds only the advanced section.
                activity.rebuildSection(SettingsSection.ADVANCED, "av:reset", false)
            }
            3 -> {
                // A repository over a fresh AddonStore is built only to read defaultAddonUrl; the
                // URL is then added through the activity's own store.
                val repository = AddonRepository(AddonStore(activity))
                activity.store.addUrl(repository.defaultAddonUrl)
                Toast.makeText(activity, R.string.addon_default_added, Toast.LENGTH_SHORT).show()
            }
            4 -> {
                // Reordering catalogues is a gated feature
                if (!EntitlementManager(activity).isPremium()) {
                    DialogHelper.showPremiumUpsell(activity, "Catalogue Management")
                } else {
                    val repository = AddonRepository(activity.store)
                    val view = activity.rowViews["ct:reorder"]
                    // Falls back to the activity content view when no row view is registered under
                    // "ct:reorder".
                    activity.lifecycleScope.launch { CatalogReorderTask(activity, view ?: activity.content, repository).reorderCatalogs() }
                }
            }
            5 -> {
                ServerLibraryReorderLauncher.launch(activity, activity.rowViews["ct:reorder_servers"])
            }
            6 -> {
                activity.startActivity(Intent(activity, AddonManagerActivity::class.java))
            }
            7 -> {
                activity.startActivity(Intent(activity, ServerManagerActivity::class.java))
            }
            8 -> {
                // The dialog starts from the current pattern, and its callback stores the entered
                // value.
                activity.showTextInputDialog(
                    "Custom Poster Source",
                    "Poster URL pattern, e.g. https://example.com/{id}.jpg",
                    activity.layout.customPosterUrlPattern,
                    SettingsSection.LAYOUT,
                    "ly:custom_poster"
                ) { value -> activity.layout.customPosterUrlPattern = value }
            }
            9 -> {
                // Sets the pattern to an empty string, then rebuilds the layout section at the
                // custom poster row.
                activity.layout.customPosterUrlPattern = ""
                activity.rebuildSection(SettingsSection.LAYOUT, "ly:custom_poster", false)
            }
            else -> {
                activity.showTextInputDialog(
                    "Regex Pattern",
                    "Matches against stream name/title/description/addon/url. Example: 4K|2160p|Remux",
                    activity.playback.streamAutoPlayRegex,
                    SettingsSection.PLAYBACK,
                    "pb:regex"
                ) { value -> activity.playback.streamAutoPlayRegex = value }
            }
        }
    }
}
