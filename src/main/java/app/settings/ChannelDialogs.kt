package app.settings

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.PxConverter
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.ChannelNameStore
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.util.DisplayHelper

/**
 * The channel and custom-group dialogs shared by the settings hub, the home screen and search:
 * message and choice dialogs, the custom dialog around a caller's view, and the custom group
 * editors (its channel list, adding channels from any playlist, creating a group).
 */
object ChannelDialogs {

    /** The update intervals offered for the guide, in hours; the same steps as playlists. */
    @JvmField
    val HOUR_OPTIONS: List<Int> = PlaylistSettingsStore.updateIntervalOptions.toList()

    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = DisplayHelper.dpToPx(context, dp)

    /** "1 hour", "6 hours"... */
    @JvmStatic
    fun formatIntervalHours(hours: Int): String = if (hours == 1) "1 hour" else "$hours hours"

    /**
     * A message with a positive and a negative button; the positive one runs [onPositive]. The
     * dialog is returned unshown.
     */
    @JvmStatic
    fun showMessageDialog(
        context: Context,
        title: String,
        message: String,
        positive: String,
        negative: String,
        onPositive: (() -> Any?)?,
    ): DialogController {
        val dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positive) { _, _ -> onPositive?.invoke() }
            .setNegativeButton(negative, null)
            .create()
        return DialogController(dialog)
    }

    /**
     * A single-choice list with [selectedIndex] checked; picking a row closes the dialog and runs
     * [onSelect] with its index. The dialog is returned unshown.
     */
    @JvmStatic
    fun showSingleChoiceDialog(
        context: Context,
        title: String,
        items: Array<out CharSequence?>,
        selectedIndex: Int,
        onSelect: (Int) -> Any?,
    ): DialogController {
        val dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setSingleChoiceItems(items, selectedIndex) { d, which ->
                d.dismiss()
                onSelect(which)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        return DialogController(dialog)
    }

    /**
     * A dialog around [content]. A blank [positive] leaves that button out; the positive button
     * runs [onPositive] with the dialog's handle and then closes it. [focusView] takes focus
     * when the dialog shows. The dialog is returned unshown.
     */
    @JvmStatic
    fun showCustomDialog(
        activity: Activity,
        title: String,
        content: View,
        positive: String,
        negative: String,
        focusView: View?,
        onPositive: ((DialogController) -> Any?)?,
    ): DialogController {
        (content.parent as? ViewGroup)?.removeView(content)
        val builder = AlertDialog.Builder(activity).setTitle(title).setView(content)
        if (positive.isNotBlank()) builder.setPositiveButton(positive, null)
        if (negative.isNotBlank()) builder.setNegativeButton(negative, null)
        val dialog = builder.create()
        val controller = DialogController(dialog)
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
                onPositive?.invoke(controller)
                if (dialog.isShowing) dialog.dismiss()
            }
            focusView?.requestFocus()
        }
        return controller
    }

    /** The rounded panel of the custom group dialogs: [radiusDp] corners, a 1dp border. */
    @JvmStatic
    fun dialogBackground(dp: (Int) -> Int, color: Int, radiusDp: Int, borderColor: Int): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(radiusDp).toFloat()
            setStroke(dp(1).coerceAtLeast(1), borderColor)
        }

    /** A dialog button: filled with the accent when [primary], else outlined. */
    @JvmStatic
    fun createDialogButton(context: Context, dp: (Int) -> Int, accentColor: Int, text: String, primary: Boolean): TextView =
        TextView(context).apply {
            this.text = text
            gravity = Gravity.CENTER
            textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(18), 0, dp(18), 0)
            isFocusable = true
            isClickable = true
            setTextColor(if (primary) Color.BLACK else Color.WHITE)
            fun paint(focused: Boolean) {
                background = GradientDrawable().apply {
                    cornerRadius = dp(8).toFloat()
                    if (primary) setColor(accentColor) else setColor(if (focused) Color.argb(60, 255, 255, 255) else Color.TRANSPARENT)
                    setStroke(dp(if (focused) 2 else 1), if (focused) Color.WHITE else accentColor)
                }
            }
            paint(false)
            setOnFocusChangeListener { _, hasFocus -> paint(hasFocus) }
        }

    /**
     * The custom-group name prompt's buttons: checks the name, creates the group in [playlistId]
     * and hands it to [callback] with [promptAdd] (open the add-channels dialog next). [submitted]
     * keeps a second press from creating the group twice.
     */
    @JvmStatic
    internal fun submitNewGroup(
        input: EditText,
        context: Context,
        submitted: Ref.BooleanRef,
        playlistId: Long,
        dialog: Dialog,
        callback: SettingsCallbackAction,
        promptAdd: Boolean,
    ) {
        if (submitted.element) return
        val name = input.text.toString().trim()
        if (name.isEmpty()) {
            input.error = "Enter a group name"
            return
        }
        submitted.element = true
        val groupId = GroupSettingsStore(context).createGroup(playlistId, name)
        AccountSyncManager.saveAccountChange(context.applicationContext)
        dialog.dismiss()
        callback.invoke(playlistId, groupId, name, promptAdd)
    }

    /**
     * Writes the rows of [channelsState] (a list of [ChannelRow]) as the custom group's channels
     * in their order, then saves the change for sync and runs [onChanged].
     */
    @JvmStatic
    internal fun saveGroupChannels(
        store: GroupSettingsStore,
        playlistId: Long,
        groupId: String,
        channelsState: Ref.ObjectRef<*>,
        context: Context,
        onChanged: () -> Unit,
    ) {
        val rows = (channelsState.element as List<*>).filterIsInstance<ChannelRow>()
        writeGroupRefs(store, playlistId, groupId, rows.map { it.playlistId to it.streamId })
        AccountSyncManager.saveAccountChange(context.applicationContext)
        onChanged()
    }

    /**
     * Stores [refs] as the custom group's channels: the owning playlist's streams by id, and, as
     * soon as one ref points at another playlist, every ref as a playlist:stream key (the form
     * GroupSettingsStore.createGroup writes).
     */
    internal fun addGroupRefs(store: GroupSettingsStore, playlistId: Long, groupId: String, refs: List<Pair<Long, Int>>) {
        val current = GroupSettingsStore.getAllChannelRefs(playlistId, store.getSettings(groupId, playlistId))
        writeGroupRefs(store, playlistId, groupId, current + refs)
    }

    private fun writeGroupRefs(store: GroupSettingsStore, playlistId: Long, groupId: String, refs: List<Pair<Long, Int>>) {
        val distinct = refs.distinct()
        val current = store.getSettings(groupId, playlistId)
        val otherRefs = if (distinct.any { it.first != playlistId }) {
            distinct.map { IptvSettings.formatKey(it.second, it.first) }
        } else {
            emptyList()
        }
        val primary = distinct.filter { it.first == playlistId }.map { it.second }
        store.saveSettings(
            playlistId,
            groupId,
            current.copy(
                addedStreamIds = primary,
                addedChannelRefs = otherRefs,
                removedStreamIds = current.removedStreamIds - primary.toSet(),
            )
        )
    }

    /**
     * The visible channels of [playlist] (PlaylistContentLoader: hidden, blocked and locked ones
     * left out), loaded once per playlist and kept in [cache] for the life of the dialog. In the
     * playlist that owns the group ([ownerPlaylistId]) the group's own category [groupId] is left
     * out.
     */
    @JvmStatic
    suspend fun loadPlaylistCached(
        cache: HashMap<*, *>,
        context: Context,
        ownerPlaylistId: Long,
        groupId: String,
        playlist: PlaylistEntity,
    ): PlaylistData {
        @Suppress("UNCHECKED_CAST")
        val byId = cache as HashMap<Any?, Any?>
        (byId[playlist.id] as? PlaylistData)?.let { return it }
        val loaded = withContext(Dispatchers.IO) {
            PlaylistContentLoader(context, playlist, ownerPlaylistId, groupId).load()
        }
        byId[playlist.id] = loaded
        return loaded
    }

    private fun isTv(context: Context): Boolean = DisplayHelper.isTelevision(context)

    /**
     * The custom group's channel list: its channels in order, each can be moved or removed, and
     * "+ Add channels from any playlist" opens [showAddToGroupDialog]. [onDone] runs when the
     * dialog closes.
     */
    @JvmStatic
    fun showGroupChannelsDialog(activity: Activity, playlistId: Long, groupId: String, displayName: String, onDone: () -> Unit) {
        val dp = PxConverter(activity, 0)
        val store = GroupSettingsStore(activity)
        val arrowMode = isTv(activity)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        val accent = Color.rgb(0, 229, 255)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(16))
            background = dialogBackground(dp, Color.rgb(16, 20, 26), 16, Color.argb(90, 0, 229, 255))
        }
        val title = TextView(activity).apply {
            text = displayName
            textSize = 18f
            setTextColor(Color.WHITE)
            setTypeface(typeface, Typeface.BOLD)
        }
        val summary = TextView(activity).apply {
            textSize = 13f
            setTextColor(Color.rgb(153, 163, 179))
            setPadding(0, dp(4), 0, dp(10))
        }
        val addButton = createDialogButton(activity, dp, accent, "+ Add channels from any playlist", false)
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        root.addView(title)
        root.addView(summary)
        root.addView(addButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(42)))
        root.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(360)).apply { topMargin = dp(10) })
        val dialog = Dialog(activity)
        dialog.setContentView(root)
        val channelsState = Ref.ObjectRef<Any>()
        channelsState.element = ArrayList<ChannelRow>()
        fun describe(count: Int) = if (count == 0) "No channels yet · Tap \"+ Add channels from any playlist\" above." else count.toString() + " channel" + (if (count == 1) "" else "s") + (if (arrowMode) " · Use arrows to reorder or ✕ to remove" else " · Select a channel to move or remove")
        val adapter = ChannelOrderAdapter(channelsState, activity, arrowMode, dp, Color.rgb(153, 163, 179), list, store, playlistId, groupId, {}, summary)
        list.adapter = adapter
        fun reload() {
            scope.launch {
                val rows = withContext(Dispatchers.IO) { loadGroupRows(activity, store, playlistId, groupId) }
                channelsState.element = ArrayList(rows)
                summary.text = describe(rows.size)
                adapter.notifyDataSetChanged()
            }
        }
        addButton.setOnClickListener { showAddToGroupDialog(activity, playlistId, groupId, displayName) { reload() } }
        dialog.setOnDismissListener {
            scope.cancel()
            onDone()
        }
        dialog.show()
        reload()
    }

    /** The group's channels as rows, named from the cached playlists. */
    private suspend fun loadGroupRows(context: Context, store: GroupSettingsStore, playlistId: Long, groupId: String): List<ChannelRow> {
        val settings = store.getSettings(groupId, playlistId)
        val refs = GroupSettingsStore.getAllChannelRefs(playlistId, settings)
        val playlists = AppDatabase.getInstance(context).playlistDao().getAllOrdered().associateBy { it.id }
        val names = ChannelNameStore(context)
        val cache = ChannelCache.getInstance(context)
        val byPlaylist = HashMap<Long, Map<Int, Channel>>()
        return refs.map { (refPlaylist, streamId) ->
            val playlist = playlists[refPlaylist]
            val channels = byPlaylist.getOrPut(refPlaylist) {
                if (playlist == null) emptyMap() else cache.getChannels(playlist).associateBy { it.streamId }
            }
            val fallback = channels[streamId]?.name ?: "Channel $streamId"
            ChannelRow(refPlaylist, streamId, names.getName(refPlaylist, streamId, fallback), playlist?.label ?: "")
        }
    }

    /**
     * Adds channels from any playlist to the custom group [groupId] of [playlistId]: pick a
     * playlist, filter its channels by name, tick the ones to add and save. Channels already in
     * the group start ticked; unticking one removes it. [onDone] runs after a save.
     */
    @JvmStatic
    fun showAddToGroupDialog(context: Context, playlistId: Long, groupId: String, name: String?, onDone: () -> Unit) {
        val dp = PxConverter(context, 0)
        val store = GroupSettingsStore(context)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        val cache = HashMap<Any?, Any?>()
        val selected = LinkedHashSet(GroupSettingsStore.getAllChannelRefs(playlistId, store.getSettings(groupId, playlistId)))
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(12), dp(20), dp(4))
        }
        val sourceButton = TextView(context).apply {
            textSize = 14f
            setTextColor(Color.WHITE)
            isFocusable = true
            isClickable = true
            setPadding(0, dp(8), 0, dp(8))
            text = "Source: …"
        }
        val search = EditText(context).apply {
            hint = "Search channels"
            setSingleLine(true)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        val list = ListView(context).apply { choiceMode = ListView.CHOICE_MODE_MULTIPLE }
        root.addView(sourceButton)
        root.addView(search)
        root.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(360)))
        val dialog = AlertDialog.Builder(context)
            .setTitle(if (name.isNullOrBlank()) "Add channels" else "Add channels to \"$name\"")
            .setView(root)
            .setPositiveButton("Save") { _, _ ->
                writeGroupRefs(store, playlistId, groupId, selected.toList())
                AccountSyncManager.saveAccountChange(context.applicationContext)
                onDone()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        dialog.setOnDismissListener { scope.cancel() }
        var playlists: List<PlaylistEntity> = emptyList()
        var shown: List<Channel> = emptyList()
        var current: PlaylistData? = null
        var currentPlaylist: PlaylistEntity? = null
        fun render() {
            val data = current ?: return
            val query = search.text.toString().trim()
            @Suppress("UNCHECKED_CAST")
            val names = data.nameOverrides as Map<Int, String>
            shown = data.channels.filterIsInstance<Channel>().filter { query.isEmpty() || (names[it.streamId] ?: it.name).contains(query, ignoreCase = true) }
            val labels = shown.map { names[it.streamId] ?: it.name }
            list.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_multiple_choice, labels)
            val owner = currentPlaylist?.id ?: return
            shown.forEachIndexed { index, channel -> list.setItemChecked(index, (owner to channel.streamId) in selected) }
        }
        fun open(playlist: PlaylistEntity) {
            currentPlaylist = playlist
            current = null
            shown = emptyList()
            sourceButton.text = "Source: ${playlist.label} ▾"
            scope.launch {
                val loaded = loadPlaylistCached(cache, context, playlistId, groupId, playlist)
                if (currentPlaylist !== playlist) return@launch
                current = loaded
                render()
            }
        }
        list.setOnItemClickListener { _, _, position, _ ->
            val owner = currentPlaylist ?: return@setOnItemClickListener
            val channel = shown.getOrNull(position) ?: return@setOnItemClickListener
            val key = owner.id to channel.streamId
            if (list.isItemChecked(position)) selected.add(key) else selected.remove(key)
        }
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = render()
        })
        sourceButton.setOnClickListener {
            if (playlists.size <= 1) return@setOnClickListener
            AlertDialog.Builder(context)
                .setTitle("Source")
                .setItems(playlists.map { it.label }.toTypedArray()) { _, which -> open(playlists[which]) }
                .show()
        }
        dialog.show()
        scope.launch {
            playlists = withContext(Dispatchers.IO) { AppDatabase.getInstance(context).playlistDao().getActivePlaylists() }
            val first = playlists.firstOrNull { it.id == playlistId } ?: playlists.firstOrNull()
            if (first == null) {
                sourceButton.text = "No active playlists"
            } else {
                open(first)
            }
        }
    }
}
