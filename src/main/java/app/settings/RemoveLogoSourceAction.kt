/*
 * Removes an external logo source, either directly or behind a confirmation dialog. The secondary
 * constructor's instance only shows the dialog. Its delete button runs a primary-constructor
 * instance, which edits the stored list and deletes the source's cached file when an entry was
 * removed. That instance then calls addExternalLogo in every case.
 */
package app.settings

import tv.mitalin.iptv.data.ExternalLogoSource
import tv.mitalin.iptv.data.LogoSourceLoader
import tv.mitalin.iptv.data.LogoSourceStore
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class RemoveLogoSourceAction(
    private val activity: SettingsHubActivity,
    private val sourceId: String,
    private val source: ExternalLogoSource
) : () -> Unit {

    // 0 removes the source, any other kind asks for confirmation first
    private var kind: Int = 0

    /**
     * Takes the same arguments in swapped order, and this constructor selects the confirming kind.
     */
    constructor(activity: SettingsHubActivity, source: ExternalLogoSource, sourceId: String) : this(activity, sourceId, source) {
        this.kind = 1
    }

    override fun invoke() {
        when (kind) {
            0 -> {
                val store = LogoSourceStore(activity)
                // Reading, filtering and saving all happen inside one synchronized block on
                // LogoSourceStore.lock. Every entry with a matching id is dropped, and nothing is
                // saved when none matches.
                val removed = synchronized(LogoSourceStore.lock) {
                    val current = store.sources
                    val remaining = current.filter { it.id != sourceId }
                    if (remaining.size == current.size) {
                        false
                    } else {
                        store.saveSources(remaining)
                        true
                    }
                }

                if (removed) {
                    val cacheFile = LogoSourceLoader.cacheFileFor(activity.applicationContext, source.url)
                    if (cacheFile.exists()) {
                        runCatching {
                            cacheFile.delete()
                        }
                    }
                    activity.onSettingsChanged()
                }
                SettingsHubActivity.addExternalLogo(activity)
            }

            else -> {
                activity.showConfirmDialog(
                    "Delete logo source?",
                    "Remove ${source.name}? Existing channel logos already picked from it remain unchanged.",
                    "Delete",
                    RemoveLogoSourceAction(activity, sourceId, source),
                    SettingsHubArgumentAction(activity, sourceId, 18)
                )
                // Focus starts on the no option, so a stray confirm press does not delete.
                activity.focusRow("confirm:no")
            }
        }
    }
}
