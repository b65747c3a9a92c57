package app.playlists

import actionmode.ActionCallback
import actionmode.ActionModeWrapper
import actionmode.ModeHandle
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.leanback.widget.W_2
import androidx.room.D_2
import androidx.room.J_2
import androidx.work.impl.WorkDatabase_Impl
import app.addon.ui.ContentMenuBuilder
import app.addon.ui.DialogShowListener
import app.addon.ui.MenuAction
import app.ui.DialogHelper
import collections.SimpleMap
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import coroutines.DispatchedExecutor
import app.compat.StreamHelper
import dbsupport.CursorQueries
import fontmeta.MetadataList
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import listeners.OptionClickListener
import listeners.ViewClickListener
import menucompat.CompatMenuItem
import menus.MenuAdapter
import menus.MenuItemAdapter
import menus.MenuModel
import options.OptionHandle
import taskexec.BackgroundExecutor
import taskexec.MainThreadExecutor
import trackers.BroadcastTracker
import trackers.NetworkCallbackTracker
import trackers.NetworkReceiverTracker
import trackers.NetworkTrackers
import trackers.StateTracker
import tv.mitalin.iptv.data.CustomPlaylistStore.Entry
import tv.mitalin.iptv.data.CustomPlaylistStore.Group
import tv.mitalin.iptv.data.CustomPlaylistStore.Reference
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.PlaylistChannelsLoader
import tv.mitalin.iptv.data.ProfileSourceOrderStore
import tv.mitalin.iptv.data.ProfileStore
import tv.mitalin.iptv.data.SortOrderComparator
import tv.mitalin.iptv.data.WebConfig
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.util.TvSupport
import workmodel.DeleteStatement
import workmodel.GenerationalId
import workmodel.InsertAdapter
import workmodel.ProgressStore
import workmodel.SystemIdRecord
import workmodel.SystemIdStore

// Each constructor sets [kind] and decides what the four slots hold.
class PlaylistController : ActionCallback, SystemIdStore, ProgressStore, BackgroundExecutor {
    /**
     * Each method casts the slots for one kind only. Calling it on an instance built by another
     * constructor throws ClassCastException.
     */
    val kind: Int
    val primary: Any?
    val secondary: Any?
    var tertiary: Any? = null
    var quaternary: Any? = null

    constructor(context: Context) {
        kind = 5
        primary = context
        secondary = context.getSharedPreferences("custom_playlists", 0)
        // quaternary holds an empty list until the first loadEntries call replaces it.
        quaternary = emptyList<Entry>()
    }

    constructor() {
        kind = 2
        val vertical = W_2()
        primary = vertical
        secondary = W_2()
        // tertiary aliases secondary and quaternary aliases primary. toString labels secondary as
        // horizontal and primary as vertical.
        tertiary = secondary
        quaternary = vertical
    }

    constructor(database: WorkDatabase_Impl, kind: Int) {
        this.kind = kind
        when (kind) {
            7 -> {
                primary = database
                secondary = InsertAdapter(database, 4)
                tertiary = DeleteStatement(database, 2)
                quaternary = DeleteStatement(database, 3)
            }
            else -> {
                primary = database
                secondary = InsertAdapter(database, 2)
                tertiary = DeleteStatement(database, 0)
                quaternary = DeleteStatement(database, 1)
            }
        }
    }

    constructor(context: Context, taskExecutor: PlaylistController) {
        kind = 4
        val firstBroadcastTracker = BroadcastTracker(context.applicationContext, taskExecutor, 0)
        val secondBroadcastTracker = BroadcastTracker(context.applicationContext, taskExecutor, 1)
        val networkContext = context.applicationContext
        val tag = NetworkTrackers.TAG
        // Devices on API 24 and up get the callback-based network tracker. Older ones get the
        // receiver-based tracker.
        val networkTracker: StateTracker = if (Build.VERSION.SDK_INT >= 24) {
            NetworkCallbackTracker(networkContext, taskExecutor)
        } else {
            NetworkReceiverTracker(networkContext, taskExecutor)
        }
        val thirdBroadcastTracker = BroadcastTracker(context.applicationContext, taskExecutor, 2)
        primary = firstBroadcastTracker
        secondary = secondBroadcastTracker
        tertiary = networkTracker
        quaternary = thirdBroadcastTracker
    }

    constructor(service: ExecutorService) {
        kind = 8
        tertiary = Handler(Looper.getMainLooper())
        quaternary = MainThreadExecutor(this)
        val serialExecutor = J_2(service)
        primary = serialExecutor
        secondary = DispatchedExecutor(serialExecutor)
    }

    constructor(typeface: Typeface, metadata: MetadataList) {
        kind = 0
        quaternary = typeface
        primary = metadata
        tertiary = GlyphNode(1024)
        val listOffset = metadata.offset(6)
        // An absent vector field gives a size of 0. That makes the char buffer empty, and the loop
        // below runs no times.
        val listSize = if (listOffset != 0) {
            val start = listOffset + metadata.position
            val vector = (metadata.buffer as ByteBuffer).getInt(start) + start
            (metadata.buffer as ByteBuffer).getInt(vector)
        } else {
            0
        }
        // Two chars per glyph codepoint.
        secondary = CharArray(listSize * 2)
        val countOffset = metadata.offset(6)
        val count = if (countOffset != 0) {
            val start = countOffset + metadata.position
            val vector = (metadata.buffer as ByteBuffer).getInt(start) + start
            (metadata.buffer as ByteBuffer).getInt(vector)
        } else {
            0
        }
        for (index in 0 until count) {
            val glyph = GlyphEntry(this, index)
            val codepointItem = glyph.item()
            val codepointOffset = codepointItem.offset(4)
            val codepoint = if (codepointOffset != 0) {
                (codepointItem.buffer as ByteBuffer).getInt(codepointOffset + codepointItem.position)
            } else {
                0
            }
            // Each glyph gets a fixed two-char slot, even when toChars writes only one char. A BMP
            // codepoint leaves the second char of its slot untouched.
            val charIndex = index * 2
            Character.toChars(codepoint, secondary as CharArray, charIndex)
            val lengthItem = glyph.item()
            val lengthOffset = lengthItem.offset(16)
            val codepointsLength = if (lengthOffset != 0) {
                val start = lengthOffset + lengthItem.position
                val vector = (lengthItem.buffer as ByteBuffer).getInt(start) + start
                (lengthItem.buffer as ByteBuffer).getInt(vector)
            } else {
                0
            }
            // A zero or absent length aborts the whole constructor with IllegalArgumentException,
            // so no partly filled glyph table survives.
            require(codepointsLength > 0) { "invalid metadata codepoint length" }
            val endItem = glyph.item()
            val endOffset = endItem.offset(16)
            val endLength = if (endOffset != 0) {
                val start = endOffset + endItem.position
                val vector = (endItem.buffer as ByteBuffer).getInt(start) + start
                (endItem.buffer as ByteBuffer).getInt(vector)
            } else {
                0
            }
            (tertiary as GlyphNode).put(glyph, 0, endLength - 1)
        }
    }

    constructor(context: Context, callback: ActionMode.Callback) {
        kind = 3
        secondary = context
        primary = callback
        tertiary = ArrayList<ActionModeWrapper?>()
        quaternary = SimpleMap<Any?, Any?>(0)
    }

    constructor(menu: ContentMenuBuilder, title: String, options: List<MenuAction>) {
        kind = 1
        quaternary = menu
        val dialog = Dialog(menu.context, android.R.style.Theme_Translucent_NoTitleBar)
        // Feature 1 is Window.FEATURE_NO_TITLE. It must be requested before show() sets the
        // content view.
        dialog.requestWindowFeature(1)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        primary = dialog
        val context = menu.context
        val root = FrameLayout(context)
        root.layoutParams = ViewGroup.LayoutParams(-1, -1)
        root.isFocusable = false
        root.isFocusableInTouchMode = false
        root.setOnClickListener(ViewClickListener(2, this))
        secondary = root
        val layout = LinearLayout(context)
        layout.orientation = 1
        // A clickable panel consumes its own taps, so only taps outside it reach the root
        // listener.
        layout.isClickable = true
        layout.isFocusable = false
        layout.setBackgroundResource(2131230846)
        layout.setPadding(
            ContentMenuBuilder.dp(menu, 4),
            ContentMenuBuilder.dp(menu, 16),
            ContentMenuBuilder.dp(menu, 4),
            ContentMenuBuilder.dp(menu, 20)
        )
        // The panel is 360dp wide, wraps its height, and is centered with gravity 17.
        layout.layoutParams = FrameLayout.LayoutParams(ContentMenuBuilder.dp(menu, 360), -2, 17)
        tertiary = layout
        DialogHelper.addChild(secondary as FrameLayout, layout)
        val titleView = TextView(context)
        titleView.text = title
        titleView.setTextColor(Color.parseColor("#FFFFFF"))
        titleView.textSize = 18.0f
        titleView.typeface = Typeface.DEFAULT_BOLD
        titleView.maxLines = 1
        titleView.ellipsize = TextUtils.TruncateAt.END
        titleView.setPadding(ContentMenuBuilder.dp(menu, 20), 0, ContentMenuBuilder.dp(menu, 20), ContentMenuBuilder.dp(menu, 12))
        layout.addView(titleView)
        // Options are appended after the title in list order, and that order is the on-screen
        // order.
        for (option in options) {
            val label = option.label
            @Suppress("UNCHECKED_CAST")
            addAction(option.action as () -> Unit, label)
        }
    }

    /**
     * Loading runs on the IO dispatcher, so callers may suspend from the main thread.
     */
    suspend fun loadChannels(entryId: String? = null, groupId: String? = null): List<Channel> =
        withContext(Dispatchers.IO) {
            PlaylistChannelsLoader.load(this@PlaylistController, entryId, groupId)
        }

    fun addOption(label: String): OptionHandle {
        // The action starts null, and the click listener receives the handle, so the action can be
        // set after this returns.
        val handle = OptionHandle()
        handle.view = null
        handle.action = null
        val menu = quaternary as ContentMenuBuilder
        val view = TextView(menu.context)
        view.text = label
        view.setTextColor(Color.parseColor("#E0E0E0"))
        view.textSize = 15.0f
        view.setPadding(
            ContentMenuBuilder.dp(menu, 20),
            ContentMenuBuilder.dp(menu, 14),
            ContentMenuBuilder.dp(menu, 20),
            ContentMenuBuilder.dp(menu, 14)
        )
        view.isFocusable = true
        view.isClickable = true
        view.setBackgroundResource(2131230859)
        view.setOnClickListener(OptionClickListener(this, 8, handle))
        if (TvSupport.isTelevision(menu.context)) {
            TvSupport.applyFocusStyle(view)
        }
        handle.view = view
        (tertiary as LinearLayout).addView(view)
        return handle
    }

    override fun onPrepare(mode: ModeHandle, menu: MenuModel): Boolean {
        val wrapper = wrapperFor(mode)
        @Suppress("UNCHECKED_CAST")
        val menus = quaternary as SimpleMap<Any?, Any?>
        // The adapter is cached per menu, so create and prepare hand the callback the same Menu
        // object.
        var wrappedMenu = menus.get(menu) as Menu?
        if (wrappedMenu == null) {
            wrappedMenu = MenuAdapter(secondary as Context, menu)
            menus.put(menu, wrappedMenu)
        }
        return (primary as ActionMode.Callback).onPrepareActionMode(wrapper, wrappedMenu)
    }

    override fun onItemClicked(mode: ModeHandle, item: MenuItem): Boolean {
        val wrapper = wrapperFor(mode)
        // Unlike menus, item adapters are not cached, so each click gets a fresh wrapper.
        val wrappedItem = MenuItemAdapter(secondary as Context, item as CompatMenuItem)
        return (primary as ActionMode.Callback).onActionItemClicked(wrapper, wrappedItem)
    }

    override fun onCreate(mode: ModeHandle, menu: MenuModel): Boolean {
        val wrapper = wrapperFor(mode)
        @Suppress("UNCHECKED_CAST")
        val menus = quaternary as SimpleMap<Any?, Any?>
        var wrappedMenu = menus.get(menu) as Menu?
        if (wrappedMenu == null) {
            wrappedMenu = MenuAdapter(secondary as Context, menu)
            menus.put(menu, wrappedMenu)
        }
        return (primary as ActionMode.Callback).onCreateActionMode(wrapper, wrappedMenu)
    }

    fun addAction(action: () -> Unit, label: String) {
        val menu = quaternary as ContentMenuBuilder
        val view = TextView(menu.context)
        view.text = label
        view.setTextColor(Color.parseColor("#E0E0E0"))
        view.textSize = 15.0f
        view.setPadding(
            ContentMenuBuilder.dp(menu, 20),
            ContentMenuBuilder.dp(menu, 14),
            ContentMenuBuilder.dp(menu, 20),
            ContentMenuBuilder.dp(menu, 14)
        )
        view.isFocusable = true
        view.isClickable = true
        view.setBackgroundResource(2131230859)
        view.setOnClickListener(OptionClickListener(this, action))
        if (TvSupport.isTelevision(menu.context)) {
            TvSupport.applyFocusStyle(view)
        }
        (tertiary as LinearLayout).addView(view)
    }

    /**
     * Synchronized so that the cache string and the parsed list in tertiary and quaternary always
     * change together.
     */
    @Synchronized
    fun loadEntries(): List<Entry> {
        val raw = (secondary as SharedPreferences).getString("entries", "[]") ?: "[]"
        // The raw JSON string is the cache key. tertiary starts null and getString never yields
        // null here, so the first call always parses. Later calls reparse only after the stored
        // text changes.
        if (raw != tertiary as String?) {
            // Malformed JSON, or JSON that parses to null, becomes an empty list. Entries and
            // groups with null or blank ids are dropped. Names fall back to the id. Channels
            // without a channelId are removed.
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
            tertiary = raw
        }
        @Suppress("UNCHECKED_CAST")
        return quaternary as List<Entry>
    }

    override fun onDestroy(mode: ModeHandle) {
        val wrapper = wrapperFor(mode)
        (primary as ActionMode.Callback).onDestroyActionMode(wrapper)
    }

    suspend fun isChannelInPlaylist(playlistId: Long, streamId: Int): Boolean {
        // The stored references are checked first so that the full channel load only runs when
        // some entry mentions the pair. The !! relies on loadEntries having replaced null channel
        // lists with empty ones.
        val referenced = activePlaylistReferences().any { entry ->
            entry.channels!!.any { it.playlistId == playlistId && it.streamId == streamId }
        }
        if (!referenced) return false
        return loadChannels().any { it.playlistId == playlistId && it.streamId == streamId }
    }

    fun deleteByWorkSpecId(workSpecId: String?) {
        val database = primary as WorkDatabase_Impl
        database.assertNotSuspendingTransaction()
        val statement = tertiary as DeleteStatement
        val bound = statement.acquire()
        // A null id is bound as SQL NULL rather than failing at bind time.
        if (workSpecId == null) {
            bound.bindNull(1)
        } else {
            bound.bindString(1, workSpecId)
        }
        database.beginTransaction()
        try {
            bound.executeUpdateDelete()
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
            statement.release(bound)
        }
    }

    fun executeOnTaskThread(runnable: Runnable) {
        (primary as J_2).execute(runnable)
    }

    fun wrapperFor(mode: ModeHandle): ActionModeWrapper {
        @Suppress("UNCHECKED_CAST")
        val wrappers = tertiary as ArrayList<ActionModeWrapper?>
        val size = wrappers.size
        for (index in 0 until size) {
            val wrapper = wrappers[index]
            // The match uses identity, not equals, so one wrapper stands for exactly one mode
            // instance across create, prepare, click and destroy.
            if (wrapper != null && wrapper.wrapped === mode) {
                return wrapper
            }
        }
        val wrapper = ActionModeWrapper(secondary as Context, mode)
        wrappers.add(wrapper)
        return wrapper
    }

    fun findSystemIdInfo(id: GenerationalId): SystemIdRecord? {
        val query = D_2.b(2, "SELECT * FROM SystemIdInfo WHERE work_spec_id=? AND generation=?")
        val workSpecId = id.workSpecId
        if (workSpecId == null) {
            query.o(1)
        } else {
            query.i(1, workSpecId)
        }
        // Generation is bound as a long, and only the first matching row is read.
        query.C(2, id.generation.toLong())
        val database = primary as WorkDatabase_Impl
        database.assertNotSuspendingTransaction()
        val cursor = CursorQueries.query(database, query, false)
        var result: SystemIdRecord? = null
        try {
            // A missing column throws here. The finally block still closes the cursor.
            val workSpecIdColumn = StreamHelper.columnIndexOrThrow(cursor, "work_spec_id")
            val generationColumn = StreamHelper.columnIndexOrThrow(cursor, "generation")
            val systemIdColumn = StreamHelper.columnIndexOrThrow(cursor, "system_id")
            result = null
            if (cursor.moveToFirst()) {
                val specId = if (!cursor.isNull(workSpecIdColumn)) cursor.getString(workSpecIdColumn) else null
                val generation = cursor.getInt(generationColumn)
                val systemId = cursor.getInt(systemIdColumn)
                result = SystemIdRecord(specId, generation, systemId)
            }
        } finally {
            cursor.close()
            query.k()
        }
        return result
    }

    fun insertSystemIdInfo(record: SystemIdRecord) {
        val database = primary as WorkDatabase_Impl
        database.assertNotSuspendingTransaction()
        // The insert runs in its own transaction, so a failure rolls back and rethrows.
        database.beginTransaction()
        try {
            (secondary as InsertAdapter).insert(record)
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    fun show() {
        val dialog = primary as Dialog
        // show() sets the content view each time it is called. Calling it twice reattaches the
        // same root.
        dialog.setContentView(secondary as FrameLayout)
        val window = dialog.window
        if (window != null) {
            window.setLayout(-1, -1)
            window.setGravity(17)
            window.setBackgroundDrawable(ColorDrawable(-1946157056))
        }
        dialog.setOnShowListener(DialogShowListener(0, this))
        dialog.show()
    }

    fun saveConfig(config: WebConfig, sourceIds: Map<String, Long>) {
        val channelsById = config.channels.associateBy { it.id }
        val groupsByPlaylist = config.groups.groupBy { it.playlistId }
        val entries = config.playlists
            .filter { it.type == "custom" }
            .map { playlist ->
                val groups = groupsByPlaylist[playlist.id].orEmpty()
                    .sortedWith(SortOrderComparator(3))
                    .map { Group(it.id, it.name, it.channelIds.orEmpty()) }
                // Playlist-level ids come first, then group ids, and distinct keeps the first
                // occurrence. For example, ["a","b"] plus a group ["b","c"] gives ["a","b","c"].
                val allIds = (playlist.channelIds.orEmpty() + groups.flatMap { it.channelIds }).distinct()
                val references = allIds.mapNotNull { channelId ->
                    val channel = channelsById[channelId]
                    if (channel != null) {
                        // A known channel whose source playlist has no entry in sourceIds is
                        // dropped, not saved with a guessed id.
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
                        // The first source whose "<key>-c-" prefix matches wins, so the result
                        // depends on the map's iteration order when prefixes overlap.
                        val localPlaylistId = sourceIds.entries.firstOrNull {
                            channelId.startsWith("${it.key}-c-")
                        } ?: return@mapNotNull null
                        // For an unknown channel, a numeric suffix becomes the streamId:
                        // "p1-c-123" gives 123. A suffix of "u-" plus 24 hex digits and an
                        // optional "-N" becomes the streamKey without "u-".
                        val suffix = channelId.removePrefix("${localPlaylistId.key}-c-")
                        val streamId = suffix.toIntOrNull()
                        val streamKey = Regex("u-[0-9a-f]{24}(-[0-9]+)?")
                            .matchEntire(suffix)
                            ?.value
                            ?.removePrefix("u-")
                        // An id that yields neither a numeric stream id nor a key cannot be
                        // resolved later, so it is skipped.
                        if (streamId == null && streamKey == null) return@mapNotNull null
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

    fun activePlaylistReferences(): List<Entry> {
        val context = primary as Context
        val profilePrefs = context.getSharedPreferences("profile_prefs", 0)
        val activeProfile = profilePrefs.getString("active_profile", "Default") ?: "Default"
        val profileKind = context.getSharedPreferences("profile_kind", 0)
            .getString("profile_$activeProfile", "default")
        // Addon-only profiles and a policy with live turned off both hide every custom playlist.
        if ((profileKind ?: "default") == "addons_only") return emptyList()
        val selected = ProfileStore(context).selectedPlaylistIds(activeProfile).toSet()
        val displayOrder = ProfileSourceOrderStore(context).sourceOrder(activeProfile, "playlists")
            .withIndex().associate { it.value to it.index }
        val playlistMode = ParentalControl.activePolicy(ParentalControl(context)).playlistMode
        if (!ParentalControl.activePolicy(ParentalControl(context)).live) return emptyList()
        // Mode "all" keeps every entry, and "selected" keeps only selected ids. Any other mode
        // keeps none. Entries missing from the display order sort last, in stored order, because
        // sortedWith is stable.
        return loadEntries()
            .filter { playlistMode == "all" || (playlistMode == "selected" && selected.contains(it.localId)) }
            .sortedWith(compareBy<Entry> { displayOrder[it.localId] ?: Int.MAX_VALUE })
    }

    override fun toString(): String = when (kind) {
        2 -> "horizontal=" + (secondary as W_2) + "; vertical=" + (primary as W_2)
        else -> super.toString()
    }
}
