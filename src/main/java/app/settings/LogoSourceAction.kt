/*
 * Zero-argument action with three unrelated behaviours chosen by constructor: kind 0 clears a
 * group's EPG offset and navigates back, kind 1 validates and saves an edited external logo
 * source, and kind 2 forwards to SportsHubActivity.runTeamSearch. The fields are typed Any? and
 * hold different objects per kind, so invoke casts each one back to the type its constructor took.
 * In kind 1 the lookup, duplicate check and save run inside LogoSourceStore.lock as one step, and
 * the UI updates follow outside it.
 */
package app.settings

import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.home.channels.ActivityRef
import app.ui.LayoutFactory
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.ExternalLogoSource
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.LogoSourceLoader
import tv.mitalin.iptv.data.LogoSourceStore
import tv.mitalin.iptv.data.LogoUrls
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity

internal class LogoSourceAction : () -> Unit {
    /**
     * Selects the branch in invoke: 0, 1 or 2, set only by which constructor ran.
     */
    private val kind: Int
    private val flag: Boolean
    /**
     * These slots mean different things per kind; e.g. sourceId is the forward stack for kind 0,
     * the edited source id for kind 1 and the SportsHubActivity for kind 2.
     */
    private val input: Any?
    private val view: Any?
    private val source: Any?
    private val store: Any?
    private val sourceId: Any?
    private val activity: Any?
    private val container: Any?

    constructor(
        input: GroupSettingsStore,
        view: GroupRef,
        source: ActivityRef,
        store: ArrayDeque<Int>,
        activity: Ref.ObjectRef<*>,
        sourceId: ArrayDeque<Int>,
        flag: Boolean,
        container: FrameLayout,
    ) {
        // Kind 0 resets a group's guide time offset and navigates back.
        kind = 0
        // For kind 0, store holds the back stack and sourceId the forward stack, matching how
        // invoke reads them.
        this.input = input
        this.view = view
        this.source = source
        this.store = store
        this.activity = activity
        this.sourceId = sourceId
        this.flag = flag
        this.container = container
    }

    constructor(
        input: EditText,
        view: TextView,
        flag: Boolean,
        source: ExternalLogoSource,
        store: LogoSourceStore,
        sourceId: String,
        activity: SettingsHubActivity,
        container: String,
    ) {
        // For kind 1, container is a String key that is handed back to showLogoSourceEditor
        // together with sourceId after a successful save.
        kind = 1
        this.input = input
        this.view = view
        this.flag = flag
        this.source = source
        this.store = store
        this.sourceId = sourceId
        this.activity = activity
        this.container = container
    }

    constructor(
        activity: Ref.ObjectRef<*>,
        input: Ref.IntRef,
        view: EditText,
        source: LinearLayout,
        store: TextView,
        sourceId: SportsHubActivity,
        flag: Boolean,
        container: Ref.ObjectRef<*>,
    ) {
        // Kind 2 only keeps its arguments; invoke hands them to runTeamSearch in this same order.
        kind = 2
        this.input = input
        this.view = view
        this.source = source
        this.store = store
        this.activity = activity
        this.sourceId = sourceId
        this.flag = flag
        this.container = container
    }

    override operator fun invoke() {
        when (kind) {
            0 -> {
                val groupRef = view as GroupRef
                val playlistId = groupRef.playlistId
                val settingsStore = input as GroupSettingsStore
                // Reads the group's current settings, note getSettings takes groupId first while
                // saveSettings takes playlistId first, and saves a copy with epgOffsetMinutes set
                // to 0 and every other field kept.
                settingsStore.saveSettings(playlistId, groupRef.groupId, settingsStore.getSettings(groupRef.groupId, playlistId).copy(epgOffsetMinutes = 0))
                (source as ActivityRef).reset()
                val currentRef = activity as Ref.ObjectRef<*>
                @Suppress("UNCHECKED_CAST")
                val forwardStack = sourceId as ArrayDeque<Int>
                @Suppress("UNCHECKED_CAST")
                val backStack = store as ArrayDeque<Int>
                val keepFocus = flag
                // Navigation runs only after the save and the ActivityRef reset, with keepFocus
                // forwarded unchanged.
                SettingsViewFactory.navigateBack(backStack, forwardStack, container as FrameLayout, currentRef, keepFocus)
            }
            1 -> {
                val text = LayoutFactory.text(input as EditText)
                // Empty or whitespace-only input stops here with a message, and nothing is saved.
                if (text.isBlank()) {
                    (view as TextView).text = "A value is required."
                    return
                }
                val logoStore = store as LogoSourceStore
                val editedId = sourceId as String
                val editsUrl = flag
                // With the flag set the input replaces the URL, otherwise the name.
                val newName = if (editsUrl) (source as ExternalLogoSource).name else text
                val newUrl = if (editsUrl) text else (source as ExternalLogoSource).url
                // Holding LogoSourceStore.lock keeps the read, checks and save together with
                // respect to any other code that takes the same lock.
                val result: Result<ExternalLogoSource> = synchronized(LogoSourceStore.lock) {
                    val normalizedUrl = LogoUrls.normalize(newUrl)
                    // A URL that LogoUrls.normalize rejects (null) fails with the http/https
                    // message and leaves the store untouched.
                    if (normalizedUrl != null) {
                        val sources = logoStore.sources
                        val index = sources.indexOfFirst { it.id == editedId }
                        // An id no longer in the list gives index -1 and a failure instead of a
                        // write.
                        if (index < 0) {
                            Result.failure(IllegalArgumentException("Logo source no longer exists."))
                        } else {
                            val urlKey = LogoUrls.key(normalizedUrl)
                            // Duplicates are compared by LogoUrls.key and the edited source is
                            // skipped, so keeping its own URL is allowed.
                            if (sources.any { it.id != editedId && LogoUrls.key(it.url) == urlKey }) {
                                Result.failure(IllegalArgumentException("Another source already uses this URL."))
                            } else {
                                val trimmedName = newName.trim()
                                // A blank name falls back to one derived from the URL; names are
                                // cut to 120 characters, e.g. a 150-character name keeps its first
                                // 120.
                                val finalName = (if (trimmedName.isBlank()) LogoUrls.nameFor(normalizedUrl) else trimmedName).take(120)
                                // The stored id is kept and the entry is replaced at the same
                                // index, so list order does not change.
                                val updated = ExternalLogoSource(sources[index].id, finalName, normalizedUrl)
                                val updatedSources = sources.toMutableList()
                                updatedSources[index] = updated
                                logoStore.saveSources(updatedSources)
                                Result.success(updated)
                            }
                        }
                    } else {
                        Result.failure(IllegalArgumentException("Enter a valid http:// or https:// URL."))
                    }
                }
                val original = source as ExternalLogoSource
                val hub = activity as SettingsHubActivity
                val returnId = sourceId as String
                val returnKey = container as String
                val messageView = view as TextView
                if (result.isSuccess) {
                    val updated = result.getOrThrow()
                    // A replaced URL leaves the old cached file behind.
                    if (editsUrl && updated.url != original.url) {
                        val loader = LogoSourceLoader
                        val applicationContext = hub.applicationContext
                        // The cache file is looked up for the old URL; runCatching swallows any
                        // exception from delete.
                        val file = loader.cacheFileFor(applicationContext, original.url)
                        if (file.exists()) runCatching {
                            file.delete()
                        }
                    }
                    // On success the hub is notified first, then the editor reopens with the
                    // stored id and key.
                    hub.onSettingsChanged()
                    hub.showLogoSourceEditor(returnId, returnKey)
                } else {
                    // On failure the exception's message is shown in place and the editor stays
                    // open.
                    messageView.text = result.exceptionOrNull()?.message ?: "Could not update logo source."
                }
            }
            else -> SportsHubActivity.runTeamSearch(
                activity as Ref.ObjectRef<Any?>,
                input as Ref.IntRef,
                view as EditText,
                source as LinearLayout,
                store as TextView,
                sourceId as SportsHubActivity,
                flag,
                container as Ref.ObjectRef<Any?>
            )
        }
    }
}
