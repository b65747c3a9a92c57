/*
 * Builds the live TV screen used off television and drives it. The screen is a vertical column in
 * rootContainer holding a control bar, a search field, a preview card, title lines, one list and a
 * programme list. The single listView swaps between the group adapter and the channel adapter
 * through setTab, and refreshContent filters the categories or the channels by the query of the
 * current tab. The activity supplies the categories, the channels and the guide cells. Picking a
 * channel sets the preview fields through startPreview, which asks the activity to play and
 * attaches the shared PlaybackState player to the preview view. ProgrammeRowClickListener and
 * LastChannelPlayer read and write these public preview fields directly.
 */
package app.home.channels

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.lifecycle.lifecycleScope
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.addon.ui.MultiModeAdapter
import app.ui.AppearanceHelper
import app.ui.ChannelKind
import app.ui.PinPromptAction
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.AppearanceSettings
import tv.mitalin.iptv.data.db.EpgProgrammeEntity
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.util.PlaybackState

/** Which list the phone live TV screen shows. */
enum class ChannelTab { GROUPS, CHANNELS }

/**
 * The live TV screen off television: groups and channels in a list beside a preview card, with
 * the programmes of the selected channel. The television guide rows are not used there.
 */
class LiveTvController(val activity: TvHomeActivity, val rootContainer: FrameLayout?) {

    /** The row style and its accent. */
    class Theme(val style: ChannelKind) {
        val kind: ChannelKind get() = style
    }

    /** Position of the catch-up preview inside its programme. */
    class PreviewProgress(
        val programme: EpgProgrammeEntity?,
        val durationMs: Long,
        val windowMs: Long,
        val positionMs: Long = 0L,
        val seekable: Boolean = false,
        val channel: Channel? = null,
    )

    /**
     * The theme is read once, at construction. A later appearance change needs a new assignment.
     */
    var theme = Theme(AppearanceHelper.loadAppearance(activity).style)
    var fontScale = 1.0f
    var condensedText = false
    var channelsFontSize = 1.0f
    var channelsFontBold = false
    var noStatusInset = false
    var systemInsets: Insets = Insets.NONE
    var fullscreenPreview = false

    /**
     * The JVM setter is renamed so it does not clash with the setTab(ChannelTab) method. The same
     * applies to categories and playlistName.
     */
    @set:JvmName("assignTab")
    var tab = ChannelTab.GROUPS
    val currentTab: ChannelTab get() = tab
    @set:JvmName("assignCategories")
    var categories: List<Category> = emptyList()
    var channels: List<Channel> = emptyList()
    /**
     * Set by openGroup to the id of the group that was opened last.
     */
    var activeGroupId: String? = null
    var activePlaylistId: Long? = null
    var selectedCategoryId: String? = null
    var selectedCategoryName: String? = null
    /**
     * searchQuery mirrors the text field. Each text change is also copied into the query of the
     * current tab, so each tab keeps its own filter.
     */
    var searchQuery = ""
    var groupSearchQuery = ""
    var channelSearchQuery = ""
    var searchActive = false
    @set:JvmName("assignPlaylistName")
    var playlistName = ""

    /**
     * startPreview sets these preview fields and resetPreview clears them. Click listeners compare
     * them to detect a repeat click on the channel already being previewed.
     */
    var previewChannel: Channel? = null
    var previewActive = false
    var previewPaused = false
    /**
     * Holds the catch-up programme id given to startPreview or showOverlay. It is null for a live
     * preview.
     */
    var previewPlaylistId: Long? = null
    var previewSourceLabel: String? = null
    var previewProgramme: EpgProgrammeEntity? = null
    var previewProgress: PreviewProgress? = null
    var selectedChannel: Channel? = null
    val focusedChannel: Channel? get() = selectedChannel

    /** Programme title and progress per "playlistId_streamId", for the channel rows. */
    val epgMap = HashMap<String, Pair<String, Float>>()

    val onChannelLongPress: (Channel) -> Unit = { channel -> activity.showChannelOptions(channel, null) }
    val onFavouriteFilter: () -> Unit = { showFavourites() }
    val onCategorySelected: (CategoryWithCount) -> Unit = { item -> openGroup(item.id) }

    private val container = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    val etTopSearch = EditText(activity).apply { hint = "Search"; setSingleLine() }
    private val listView = RecyclerView(activity)
    val tvEmptyChannels = TextView(activity).apply { text = "No channels"; visibility = View.GONE; setTextColor(Color.WHITE) }
    private val previewCard = FrameLayout(activity)
    private val previewPlayer = PlayerView(activity)
    val tvPreviewChannelTitle = TextView(activity).apply { setTextColor(Color.WHITE); textSize = 16f }
    val tvPreviewChannelSubtitle = TextView(activity).apply { setTextColor(0xB3FFFFFF.toInt()); textSize = 13f }
    val previewControlsOverlay = LinearLayout(activity).apply { visibility = View.GONE }
    val recyclerChannelEpg = RecyclerView(activity)

    val channelsAdapter = ChannelListAdapter(this)
    val channelAdapter: ChannelListAdapter get() = channelsAdapter
    val channelEpgAdapter = MultiModeAdapter(this)
    private val groupAdapter = GroupListAdapter()

    /**
     * The channels font size is converted once into a scale and used for both scale fields.
     */
    init {
        val settings = AppearanceSettings(activity)
        channelsFontSize = settings.fontScaleFor(settings.getChannelsFontSize())
        fontScale = channelsFontSize
        etTopSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // A text change applies to whichever tab is current when it happens, then the visible
            // list is filtered again.
            override fun afterTextChanged(s: Editable?) {
                searchQuery = s?.toString().orEmpty()
                if (tab == ChannelTab.GROUPS) groupSearchQuery = searchQuery else channelSearchQuery = searchQuery
                refreshContent()
            }
        })
        listView.layoutManager = LinearLayoutManager(activity)
        // The list starts on the groups tab, matching the initial tab value.
        listView.adapter = groupAdapter
        recyclerChannelEpg.layoutManager = LinearLayoutManager(activity)
        recyclerChannelEpg.adapter = channelEpgAdapter
        previewCard.addView(previewPlayer, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        previewCard.addView(previewControlsOverlay)
        // Runs on every layout change of the preview card.
        previewCard.addOnLayoutChangeListener(AspectHeightListener(this))
        // The bar and the preview's controls: ChannelControlsClickListener ids, and the phone remote.
        val bar = LinearLayout(activity)
        // Each button passes its own id to the shared ChannelControlsClickListener. The overlay
        // buttons use 0 to 3, the bar 4 to 8, and a click on the card itself 9.
        for ((label, id) in listOf("←" to 4, "★" to 5, "Play on TV" to 6, "Search" to 7, "Options" to 8)) bar.addView(control(label, ChannelControlsClickListener(this, id)))
        bar.addView(control("Remote") { PinPromptAction(activity, 0).invoke() })
        for ((label, id) in listOf("✕" to 0, "Cast" to 1, "⏯" to 2, "⋮" to 3)) previewControlsOverlay.addView(control(label, ChannelControlsClickListener(this, id)))
        previewCard.setOnClickListener(ChannelControlsClickListener(this, 9))
        container.addView(bar)
        container.addView(etTopSearch)
        // The preview starts at a fixed 180 dp height.
        container.addView(previewCard, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(180)))
        container.addView(tvPreviewChannelTitle)
        container.addView(tvPreviewChannelSubtitle)
        container.addView(tvEmptyChannels)
        // The weight of 1 gives the list all height left over by the other children.
        container.addView(listView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        container.addView(recyclerChannelEpg, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(160)))
        rootContainer?.addView(container, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    private fun control(label: String, listener: View.OnClickListener) = TextView(activity).apply {
        text = label
        setTextColor(Color.WHITE)
        setPadding(dp(12), dp(8), dp(12), dp(8))
        isFocusable = true
        setOnClickListener(listener)
    }

    /**
     * Converts dp to pixels, truncating toward zero. At density 2.625, 12 dp is 31.5 and becomes
     * 31 px.
     */
    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), activity.resources.displayMetrics).toInt()

    /**
     * This is false when there is no root container, or when the root or any of its ancestors is
     * hidden or detached.
     */
    fun isShowing(): Boolean = rootContainer?.isShown == true

    /**
     * The default color is used when the theme gives no value for the attribute.
     */
    fun accentColor(): Int = AppearanceHelper.resolveThemeColor(activity, R.attr.themeAccent, Color.parseColor("#00E5FF"))

    /**
     * Width thresholds in dp: 900 and above gives three panes, 600 to 899 two panes, and below 600
     * compact. For example, 720 dp gives TWO_PANE.
     */
    fun currentLayoutMode(): LayoutMode =
        if (activity.resources.configuration.screenWidthDp >= 900) LayoutMode.THREE_PANE
        else if (activity.resources.configuration.screenWidthDp >= 600) LayoutMode.TWO_PANE
        else LayoutMode.COMPACT

    fun layoutMode(): LayoutMode = currentLayoutMode()

    /** The preview keeps 16:9, taller in three panes where the card is narrower. */
    fun computePreviewHeight(width: Int, threePane: Boolean): Int = width * 9 / 16

    fun localizeName(name: String): String = name

    fun applyIconBackground(view: ImageView) {
        view.background = GradientDrawable().apply { cornerRadius = dp(8).toFloat(); setColor(0x1AFFFFFF) }
    }

    fun createRowBackground(style: ChannelKind, active: Boolean, accent: Int, context: Context): Drawable =
        createChannelBackground(this, style, active, accent, context)

    fun applyInsets(insets: Insets) {
        // The top inset is dropped when noStatusInset is set. The other three sides always apply.
        container.setPadding(insets.left, if (noStatusInset) 0 else insets.top, insets.right, insets.bottom)
    }

    // ── Lists ───────────────────────────────────────────────────────────────

    fun setPlaylistName(name: String) {
        playlistName = name
    }

    /**
     * The list is filtered again only on the groups tab. The channels tab picks up the new
     * categories at the next setTab or refreshContent.
     */
    fun setCategories(list: List<Category>) {
        categories = list
        if (tab == ChannelTab.GROUPS) filterGroups()
    }

    fun setTab(value: ChannelTab) {
        tab = value
        // One RecyclerView serves both tabs, so switching tabs replaces its adapter before the
        // content is filtered.
        listView.adapter = if (value == ChannelTab.GROUPS) groupAdapter else channelsAdapter
        refreshContent()
    }

    fun resetToGroups() {
        searchQuery = ""
        setTab(ChannelTab.GROUPS)
    }

    fun refreshContent() {
        if (tab == ChannelTab.GROUPS) filterGroups() else filterChannels()
    }

    /**
     * Headers are always left out, even with an empty query. Matching is a case-insensitive
     * substring test on the trimmed query, so " News " matches "BBC News".
     */
    fun filterGroups() {
        val query = groupSearchQuery.trim().lowercase()
        groupAdapter.items = categories.filter { !it.isHeader && (query.isEmpty() || it.categoryName.lowercase().contains(query)) }
        groupAdapter.notifyDataSetChanged()
    }

    fun filterChannels() {
        val query = channelSearchQuery.trim().lowercase()
        // Channel names use the same matching as groups. The empty label follows the filtered
        // list, not the full one.
        channelsAdapter.channels = channels.filter { query.isEmpty() || it.name.lowercase().contains(query) }
        channelsAdapter.notifyDataSetChanged()
        tvEmptyChannels.visibility = if (channelsAdapter.channels.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun openGroup(categoryId: String) {
        // An unknown id leaves the tab and the selection unchanged.
        val category = categories.firstOrNull { it.categoryId == categoryId } ?: return
        activeGroupId = categoryId
        // The category is reloaded but the preview is kept, and only then does the list switch to
        // channels.
        activity.selectCategory(category, forceReload = true, reloadFromSource = false, keepPreview = true)
        setTab(ChannelTab.CHANNELS)
    }

    private fun showFavourites() {
        // Does nothing when the categories contain no favourites pin.
        categories.firstOrNull { it.isFavouritesPin }?.let { openGroup(it.categoryId) }
    }

    fun updateChannels(list: List<Channel>, guideCells: Map<String, Pair<String, Float>>) {
        channels = list
        // The guide map is refreshed before the filter, so the rebuilt rows bind with the new
        // programme titles.
        updateProgrammes(guideCells)
        filterChannels()
    }

    fun updateProgrammes(guideCells: Map<String, Pair<String, Float>>) {
        epgMap.clear()
        epgMap.putAll(guideCells)
        channelsAdapter.notifyDataSetChanged()
    }

    fun submitGuideCells(guideCells: Map<String, Pair<String, Float>>) = updateProgrammes(guideCells)

    fun onScrollIdle(firstVisible: Int) {
        // The first visible position tells the activity which rows of the selected category to
        // load programmes for.
        activity.loadCategoryProgrammes(activity.selectedCategory, firstVisible)
    }

    fun onSearchChanged(channel: Channel) {
        selectChannel(channel, true)
    }

    fun onFavouriteToggle(item: CategoryWithCount) {
        // Opens the group options of the category whose id matches the item, and does nothing
        // without a match.
        categories.firstOrNull { it.categoryId == item.id }?.let { activity.showGroupOptions(it) }
    }

    // ── Preview ─────────────────────────────────────────────────────────────

    fun updateChannelSelection(channel: Channel) {
        selectedChannel = channel
        channelsAdapter.notifyDataSetChanged()
    }

    fun onChannelPicked(channel: Channel) {
        // Preview starts at once. The programme refresh runs in the activity's lifecycle scope, so
        // it is cancelled with the activity.
        startPreview(this, channel)
        activity.lifecycleScope.launch { ChannelEpgRefresher(this@LiveTvController, channel).refresh() }
    }

    fun selectChannel(channel: Channel, openPreview: Boolean) {
        updateChannelSelection(channel)
        // With openPreview false the activity plays the channel instead of previewing it.
        if (openPreview) onChannelPicked(channel) else activity.playChannel(channel)
    }

    fun openChannel(channel: Channel) {
        setTab(ChannelTab.CHANNELS)
        selectChannel(channel, true)
    }

    fun focusChannel(channel: Channel) {
        // A channel is matched by playlist and stream id in the filtered list. If it is filtered
        // out, nothing scrolls.
        val index = channelsAdapter.channels.indexOfFirst { it.playlistId == channel.playlistId && it.streamId == channel.streamId }
        if (index >= 0) listView.scrollToPosition(index)
    }

    fun onPreviewRequest(channel: Channel, programme: EpgProgrammeEntity) {
        // The programme is not passed on, so this starts a live preview with no programme id.
        startPreview(this, channel)
    }

    fun onFullscreenRequest(channel: Channel, programme: EpgProgrammeEntity) {
        // A channel with no tvg id is sent with an empty one.
        activity.playCatchUp(channel, tv.mitalin.iptv.data.db.EpgTimelineProgramme(programme.id, channel.tvgId.orEmpty(), programme.title, programme.startUnix, programme.endUnix))
    }

    fun onAction(programme: EpgProgrammeEntity?, positionMs: Long) {
        // Does nothing when no player exists or the current item cannot seek.
        val player = PlaybackState.player ?: return
        if (player.isCurrentMediaItemSeekable) player.seekTo(positionMs)
    }

    /** The preview's seek buttons: the previewed [channel] plays from [positionMs]. */
    fun onAction(channel: Channel?, positionMs: Long) = onAction(previewProgress?.programme, positionMs)

    fun updateTimestamp(positionMs: Long, windowMs: Long) {
        tvPreviewChannelSubtitle.text = formatClock(positionMs) + " / " + formatClock(windowMs)
    }

    /**
     * Minutes are not wrapped into hours: 3,725,000 ms is 3725 s, shown as "62:05".
     */
    private fun formatClock(ms: Long): String {
        val total = ms / 1000
        return "%d:%02d".format(total / 60, total % 60)
    }

    /** Shows [channel] as previewed, with [subtitle] (a catch-up label) when given. */
    fun showOverlay(channel: Channel, programmeId: Long?, subtitle: String?) {
        previewChannel = channel
        previewPlaylistId = programmeId
        tvPreviewChannelTitle.text = localizeName(channel.name)
        // Without a subtitle, the channel's current programme title from epgMap is shown, or
        // nothing when the map has no entry.
        tvPreviewChannelSubtitle.text = subtitle ?: epgMap["${channel.playlistId}_${channel.streamId}"]?.first.orEmpty()
        refreshInfoBanner()
    }

    fun refreshInfoBanner() {
        // Does nothing when no channel is previewed.
        val channel = previewChannel ?: return
        tvPreviewChannelTitle.text = localizeName(channel.name)
    }

    fun updatePreviewBackground() {
        previewCard.setBackgroundColor(if (previewActive) Color.BLACK else 0x33000000)
    }

    fun resetPreview() {
        previewChannel = null
        previewActive = false
        previewPlaylistId = null
        previewSourceLabel = null
        previewProgramme = null
        previewProgress = null
        // Clears every preview field except previewPaused, which startPreview resets. The
        // PlayerView is detached from the player.
        previewPlayer.player = null
        tvPreviewChannelTitle.text = ""
        tvPreviewChannelSubtitle.text = ""
        updatePreviewBackground()
    }

    fun showPreviewOverlay(show: Boolean) {
        previewControlsOverlay.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun updatePlayPauseIcon() {
        // The paused state is exposed through the content description of the whole overlay.
        previewControlsOverlay.contentDescription = if (previewPaused) "Play" else "Pause"
    }

    fun updateCastIcons() {
        updatePlayPauseIcon()
    }

    fun setSearchMode(active: Boolean) {
        searchActive = active
        etTopSearch.visibility = if (active) View.VISIBLE else View.GONE
        // Clearing the text fires the watcher, which empties the current tab's query and refilters
        // the list.
        if (active) etTopSearch.requestFocus() else etTopSearch.setText("")
    }

    fun closeMenus() {
        showPreviewOverlay(false)
    }

    /** Back goes from the channels to the groups, then leaves the preview. */
    /** Back inside the phone list: closes search, the channel tab or the preview; false when none is open. */
    fun handleBack(): Boolean {
        // Search closes first, then the channel tab, then the preview. With search open on the
        // channels tab, three presses of Back are needed to clear a running preview.
        when {
            searchActive -> setSearchMode(false)
            tab == ChannelTab.CHANNELS -> resetToGroups()
            previewActive -> resetPreview()
            else -> return false
        }
        return true
    }

    /** The group rows of the phone list. */
    private inner class GroupListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * filterGroups replaces these items on every filter.
         */
        var items: List<Category> = emptyList()

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = TextView(parent.context).apply {
                setTextColor(Color.WHITE)
                textSize = 15f
                setPadding(dp(16), dp(12), dp(16), dp(12))
                isFocusable = true
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val category = items[position]
            (holder.itemView as TextView).text = category.categoryName
            // Listeners are set again at each bind because row views are reused for other
            // categories.
            holder.itemView.setOnClickListener { openGroup(category.categoryId) }
            holder.itemView.setOnLongClickListener(app.addon.ui.ItemLongClickListener(this@LiveTvController, 6, CategoryWithCount(category.categoryId, category.categoryName)))
        }
    }

    companion object {
        /** Starts the preview of [channel]; a catch-up preview carries its programme id and label. */
        fun startPreview(controller: LiveTvController, channel: Channel, programmeId: Long? = null, sourceLabel: String? = null) {
            // The state is set before playback starts so the activity and the listeners see the
            // new preview.
            controller.previewChannel = channel
            controller.previewActive = true
            controller.previewPaused = false
            controller.previewPlaylistId = programmeId
            controller.previewSourceLabel = sourceLabel
            controller.activity.startPlayback(channel)
            // The player is attached only if one exists after startPlayback. Otherwise the preview
            // view keeps its previous player.
            PlaybackState.player?.let { controller.previewPlayer.player = it }
            controller.showOverlay(channel, programmeId, sourceLabel)
            controller.updatePreviewBackground()
            // Every row is redrawn so that the previewed channel's highlight moves.
            controller.channelsAdapter.notifyDataSetChanged()
        }

        /** The row background of a channel in [style]: accent-tinted while active. */
        fun createChannelBackground(controller: LiveTvController, style: ChannelKind, active: Boolean, accent: Int, context: Context): Drawable =
            GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, context.resources.displayMetrics)
                // An active row keeps the accent's RGB and replaces its alpha with 0x33. An accent
                // of 0xFF00E5FF gives 0x3300E5FF.
                setColor(if (active) (accent and 0x00FFFFFF) or 0x33000000 else 0xFF151B1F.toInt())
            }
    }
}
