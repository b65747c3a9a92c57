/*
 * Keeps custom playlist entries in shared preferences and also builds a centered pop-up menu,
 * depending on which constructor ran; the four untyped slots mean different things in each mode.
 * In storage mode, saveConfig writes the entries as JSON, loadEntries parses and caches them,
 * activePlaylistReferences filters them by profile and parental policy, and isChannelInPlaylist
 * checks those references before loading channels. In menu mode, the constructor builds the
 * dialog, addOption and addAction add rows, and show must be called last to display it. Calling a
 * method from the other mode fails on its casts.
 */
package app.playlists

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.addon.ui.ContentMenuBuilder
import app.addon.ui.DialogShowListener
import app.addon.ui.MenuAction
import app.ui.DialogHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.CustomPlaylistStore.Entry
import tv.mitalin.iptv.data.CustomPlaylistStore.Group
import tv.mitalin.iptv.data.CustomPlaylistStore.Reference
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.PlaylistChannelsLoader
import tv.mitalin.iptv.data.ProfileSourceOrderStore
import tv.mitalin.iptv.data.ProfileStore
import tv.mitalin.iptv.data.WebConfig
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.util.TvSupport

// Each constructor sets [kind] and decides what the four slots hold.
class PlaylistController {
    val kind: Int
    val primary: Any?
    val secondary: Any?
    var tertiary: Any? = null
    var quaternary: Any? = null

    /**
     * Storage mode: primary is the Context, secondary the "custom_playlists" preferences, tertiary
     * the last parsed JSON string and quaternary the cached entries; tertiary starts null, so the
     * first loadEntries always parses.
     */
    constructor(context: Context) {
        kind = 5
        primary = context
        secondary = context.getSharedPreferences("custom_playlists", Context.MODE_PRIVATE)
        quaternary = emptyList<Entry>()
    }

    /**
     * Menu mode: primary is the Dialog, secondary the full-screen root, tertiary the card that
     * holds the rows and quaternary the menu builder.
     */
    constructor(menu: ContentMenuBuilder, title: String, options: List<MenuAction>) {
        kind = 1
        quaternary = menu
        val dialog = Dialog(menu.context, android.R.style.Theme_Translucent_NoTitleBar)
        // Feature 1 removes the title bar; it has to be requested before show calls
        // setContentView.
        dialog.requestWindowFeature(1)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        primary = dialog
        val context = menu.context
        val root = FrameLayout(context)
        root.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The root takes no focus, so D-pad focus lands on the rows, and a tap on the root outside
        // the card dismisses the dialog.
        root.isFocusable = false
        root.isFocusableInTouchMode = false
        root.setOnClickListener { (primary as Dialog).dismiss() }
        secondary = root
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        // The card is clickable, so taps on its padding stop there and do not reach the root's
        // dismiss listener.
        layout.isClickable = true
        layout.isFocusable = false
        layout.setBackgroundResource(R.drawable.bg_dialog_card)
        layout.setPadding(
            ContentMenuBuilder.dpToPx(menu, 4),
            ContentMenuBuilder.dpToPx(menu, 16),
            ContentMenuBuilder.dpToPx(menu, 4),
            ContentMenuBuilder.dpToPx(menu, 20)
        )
        // The panel is 360dp wide, wraps its height, and is centered.
        layout.layoutParams = FrameLayout.LayoutParams(ContentMenuBuilder.dpToPx(menu, 360), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        tertiary = layout
        DialogHelper.addChild(secondary as FrameLayout, layout)
        val titleView = TextView(context)
        titleView.text = title
        titleView.setTextColor(Color.parseColor("#FFFFFF"))
        titleView.textSize = 18.0f
        titleView.typeface = Typeface.DEFAULT_BOLD
        titleView.maxLines = 1
        titleView.ellipsize = TextUtils.TruncateAt.END
        titleView.setPadding(ContentMenuBuilder.dpToPx(menu, 20), 0, ContentMenuBuilder.dpToPx(menu, 20), ContentMenuBuilder.dpToPx(menu, 12))
        layout.addView(titleView)
        // Rows are added below the title in the same order as the options.
        for (option in options) {
            val label = option.label
            @Suppress("UNCHECKED_CAST")
            addAction(option.action as () -> Unit, label)
        }
    }

    /**
     * Runs the loader on the IO dispatcher and passes it this controller; both filters default to
     * null.
     */
    suspend fun loadChannels(entryId: String? = null, groupId: String? = null): List<Channel> =
        withContext(Dispatchers.IO) {
            PlaylistChannelsLoader(this@PlaylistController, entryId, groupId).invoke(this)
        }

    /**
     * The handle's action starts null and is set by the caller after this returns; a click on a
     * row whose action is still null only dismisses the dialog.
     */
    fun addOption(label: String): OptionHandle {
        val handle = OptionHandle()
        handle.view = null
        handle.action = null
        val menu = quaternary as ContentMenuBuilder
        val view = TextView(menu.context)
        view.text = label
        view.setTextColor(Color.parseColor("#E0E0E0"))
        view.textSize = 15.0f
        view.setPadding(
            ContentMenuBuilder.dpToPx(menu, 20),
            ContentMenuBuilder.dpToPx(menu, 14),
            ContentMenuBuilder.dpToPx(menu, 20),
            ContentMenuBuilder.dpToPx(menu, 14)
        )
        view.isFocusable = true
        view.isClickable = true
        view.setBackgroundResource(R.drawable.bg_focus_row)
        // The dialog is dismissed first, then the action is read at click time, so an action set
        // later on the handle still runs.
        view.setOnClickListener {
            (primary as Dialog).dismiss()
            handle.action?.invoke()
        }
        if (TvSupport.isTelevision(menu.context)) {
            TvSupport.applyFocusStyle(view)
        }
        handle.view = view
        (tertiary as LinearLayout).addView(view)
        return handle
    }

    /**
     * Same row as addOption, but the action is fixed when the row is made.
     */
    fun addAction(action: () -> Unit, label: String) {
        val menu = quaternary as ContentMenuBuilder
        val view = TextView(menu.context)
        view.text = label
        view.setTextColor(Color.parseColor("#E0E0E0"))
        view.textSize = 15.0f
        view.setPadding(
            ContentMenuBuilder.dpToPx(menu, 20),
            ContentMenuBuilder.dpToPx(menu, 14),
            ContentMenuBuilder.dpToPx(menu, 20),
            ContentMenuBuilder.dpToPx(menu, 14)
        )
        view.isFocusable = true
        view.isClickable = true
        view.setBackgroundResource(R.drawable.bg_focus_row)
        view.setOnClickListener {
            (primary as Dialog).dismiss()
            action()
        }
        if (TvSupport.isTelevision(menu.context)) {
            TvSupport.applyFocusStyle(view)
        }
        (tertiary as LinearLayout).addView(view)
    }

    /**
     * Synchronized, so callers on other threads cannot interleave the paired updates of the raw
     * string and the cached list.
     */
    @Synchronized
    fun loadEntries(): List<Entry> {
        val raw = (secondary as SharedPreferences).getString("entries", "[]") ?: "[]"
        // The JSON is parsed again only when the stored string differs from the one last parsed;
        // for example, the first call sees a null cache key and parses the default "[]" into an
        // empty list.
        if (raw != tertiary as String?) {
            // Malformed JSON gives an empty list. Entries and groups with a null or blank id are
            // dropped, a missing name falls back to the id, and channels without a channelId are
            // removed. A null groups list stays null.
            quaternary = runCatching {
                Gson().fromJson<List<Entry>>(raw, object : TypeToken<List<Entry>>() {}.type)
            }
                .getOrNull()
                .orEmpty()
                .mapNotNull { entry ->
                    val id = entry.id?.takeIf { !it.isBlank() } ?: return@mapNotNull null
                    val groups = entry.groups?.mapNotNull { group ->
                        val groupId = group.id?.takeIf { !it.isBlank() } ?: return@mapNotNull null
                        Group(groupId, group.name ?: groupId, group.channelIds.orEmpty())
                    }
                    Entry(
                        id = id,
                        name = entry.name ?: id,
                        channels = entry.channels.orEmpty().filter { it.channelId != null },
                        groups = groups
                    )
                }
            // The raw string is recorded only after parsing, so the cache key always matches the
            // list in quaternary.
            tertiary = raw
        }
        @Suppress("UNCHECKED_CAST")
        return quaternary as List<Entry>
    }

    /**
     * First checks the stored references, which is cheap. Channels are loaded only when some
     * active entry names the playlist and stream pair, and the loaded list must contain it too.
     */
    suspend fun isChannelInPlaylist(playlistId: Long, streamId: Int): Boolean {
        val referenced = activePlaylistReferences().any { entry ->
            entry.channels!!.any { it.playlistId == playlistId && it.streamId == streamId }
        }
        if (!referenced) return false
        return loadChannels().any { it.playlistId == playlistId && it.streamId == streamId }
    }

    fun show() {
        val dialog = primary as Dialog
        dialog.setContentView(secondary as FrameLayout)
        val window = dialog.window
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            window.setGravity(Gravity.CENTER)
            window.setBackgroundDrawable(ColorDrawable(-1946157056))
        }
        // The listener receives this controller along with the dialog.
        dialog.setOnShowListener(DialogShowListener(0, this))
        dialog.show()
    }

    /**
     * Rebuilds and overwrites the whole "entries" value from the web config, keeping only
     * playlists of type "custom". The next loadEntries sees the changed string and parses it
     * again.
     */
    fun saveConfig(config: WebConfig, sourceIds: Map<String, Long>) {
        val channelsById = config.channels.associateBy { it.id }
        val groupsByPlaylist = config.groups.groupBy { it.playlistId }
        val entries = config.playlists
            .filter { it.type == "custom" }
            .map { playlist ->
                val groups = groupsByPlaylist[playlist.id].orEmpty()
                    .sortedBy { it.position }
                    .map { Group(it.id, it.name, it.channelIds.orEmpty()) }
                // The playlist's own ids come first, then the ids of its groups in position order,
                // and duplicates keep their first place; for example, [a, b] plus a group [b, c]
                // gives [a, b, c].
                val allIds = (playlist.channelIds.orEmpty() + groups.flatMap { it.channelIds }).distinct()
                val references = allIds.mapNotNull { channelId ->
                    val channel = channelsById[channelId]
                    if (channel != null) {
                        // A channel whose source playlist has no entry in sourceIds is dropped.
                        val playlistId = sourceIds[channel.playlistId] ?: return@mapNotNull null
                        // Without a stream key, derive it from the "<playlist>-c-u-" channel id form.
                        val streamKey = channel.streamKey
                            ?: channelId.removePrefix("${channel.playlistId}-c-u-").takeIf { it != channelId }
                        Reference(
                            channelId,
                            playlistId,
                            channel.streamId?.toIntOrNull(),
                            streamKey,
                            channel.name,
                            channel.tvgId
                        )
                    } else {
                        // For a channel the config does not list, the source is the first
                        // sourceIds key that prefixes the id followed by "-c-", so map order
                        // settles ties.
                        val localPlaylistId = sourceIds.entries.firstOrNull {
                            channelId.startsWith("${it.key}-c-")
                        } ?: return@mapNotNull null
                        val suffix = channelId.removePrefix("${localPlaylistId.key}-c-")
                        // For example, "p1-c-42" gives stream id 42 and no key.
                        val streamId = suffix.toIntOrNull()
                        // Only a "u-" suffix of exactly 24 lowercase hex digits, optionally
                        // followed by a dash and digits, yields a key, with "u-" stripped.
                        val streamKey = Regex("u-[0-9a-f]{24}(-[0-9]+)?")
                            .matchEntire(suffix)
                            ?.value
                            ?.removePrefix("u-")
                        // An id that yields neither a numeric stream id nor a key is dropped.
                        if (streamId == null && streamKey == null) return@mapNotNull null
                        // With no channel record, the name is empty and the tvg id is null.
                        Reference(
                            channelId,
                            localPlaylistId.value,
                            streamId,
                            streamKey,
                            "",
                            null
                        )
                    }
                }
                Entry(playlist.id, playlist.name, references, groups)
            }
        (secondary as SharedPreferences).edit().putString("entries", Gson().toJson(entries)).apply()
    }

    /**
     * Reads the active profile (default "Default") and returns no entries when that profile's kind
     * is "addons_only" or when the parental policy disallows live.
     */
    fun activePlaylistReferences(): List<Entry> {
        val context = primary as Context
        val profilePrefs = context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
        val activeProfile = profilePrefs.getString("active_profile", "Default") ?: "Default"
        val profileKind = context.getSharedPreferences("profile_kind", Context.MODE_PRIVATE)
            .getString("profile_$activeProfile", "default")
        if ((profileKind ?: "default") == "addons_only") return emptyList()
        val selected = ProfileStore(context).selectedPlaylistIds(activeProfile).toSet()
        val displayOrder = ProfileSourceOrderStore(context).loadList(activeProfile, "playlists")
            .withIndex().associate { it.value to it.index }
        val playlistMode = ParentalControl(context).activePolicy().playlistMode
        if (!ParentalControl(context).activePolicy().live) return emptyList()
        return loadEntries()
            .filter { playlistMode == "all" || (playlistMode == "selected" && selected.contains(it.localId)) }
            .sortedWith(compareBy<Entry> { displayOrder[it.localId.toString()] ?: Int.MAX_VALUE })
    }

}
