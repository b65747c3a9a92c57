/*
 * Builds the "Assign EPG" dialog for one channel and the shared pieces it needs: styled rows and
 * buttons, channel-name normalisation, and name-based matching of playlist channels to guide
 * channels. The dialog keeps its state in Ref holders (sources, selected index, loaded guide
 * channels, current load and filter jobs). Those holders are handed to the click listener, the
 * text watcher and the coroutines, so all of them read and replace the same values. Every job runs
 * on one Main-dispatched scope, and dismissing the dialog cancels that scope. A new load or filter
 * first cancels the job stored in its holder, then stores itself there.
 */
package app.organiser

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import app.actions.AutoMatchGroupAction
import app.actions.ResetEpgAction
import app.ui.ScaleFunction
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.ChannelNameStore
import tv.mitalin.iptv.data.RegisteredEpgSource
import tv.mitalin.iptv.data.SyncedEpgChannel
import tv.mitalin.iptv.data.SyncedEpgStore
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.util.DisplayHelper
import java.util.Locale

object EpgAssignDialogs {
    /** Leading provider/country tags such as "[UK]", "(VIP)", "US: " or "DE VIP | ". */
    val PREFIX_PATTERN = Regex(
        "^(?:(?:\\[[^\\]]{1,12}\\]|\\([^\\)]{1,12}\\)|[A-Z]{2,4}\\s*[:|\\-\u2022/]\\s*|[A-Z]{2,4}\\s+VIP\\s*[:|\\-\u2022/]?\\s*|VIP\\s*[:|\\-\u2022/]\\s*)+)",
        RegexOption.IGNORE_CASE
    )

    /** Quality and stream-variant markers that do not belong to a channel's identity. */
    val QUALITY_PATTERN = Regex(
        "\\b(?:UHD|4K|FHD|HEVC|H\\.?265|H\\.?264|1080P|1080I|720P|50FPS|60FPS|RAW|HD|SD|BACKUP|BK|VIP)\\b",
        RegexOption.IGNORE_CASE
    )

    /**
     * This runs after lowercasing, so it keeps only lowercase letters and digits and also removes
     * the spaces.
     */
    val NON_ALPHANUMERIC_PATTERN = Regex("[^a-z0-9]+")

    /**
     * Adds a small grey bold caption in capitals to the container; padding goes through scale so
     * it follows the screen density.
     */
    fun addSectionHeader(context: Context, container: LinearLayout, scale: ScaleFunction, title: String) {
        val header = TextView(context)
        header.text = title.uppercase(Locale.ROOT)
        header.textSize = 11f
        header.setTextColor(Color.parseColor("#9CA3AF"))
        header.setTypeface(null, android.graphics.Typeface.BOLD)
        header.setPadding(scale(12), scale(10), scale(12), scale(4))
        container.addView(header, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    /**
     * The row is focusable and clickable so key navigation can reach it. The selected guide is
     * drawn in cyan bold, the others in white at normal weight.
     */
    fun createGuideRow(
        context: Context,
        scale: ScaleFunction,
        title: String,
        subtitle: String,
        selected: Boolean,
        onClick: () -> Unit
    ): LinearLayout {
        val row = LinearLayout(context)
        row.orientation = LinearLayout.VERTICAL
        row.isFocusable = true
        row.isClickable = true
        row.setPadding(scale(14), scale(10), scale(14), scale(10))
        row.setBackgroundResource(R.drawable.focus_highlight_bg)
        val titleView = TextView(context)
        titleView.text = title
        titleView.textSize = 14f
        titleView.setTextColor(if (selected) Color.parseColor("#00E5FF") else Color.WHITE)
        titleView.setTypeface(
            null,
            if (selected) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL
        )
        row.addView(titleView)
        val subtitleView = TextView(context)
        subtitleView.text = subtitle
        subtitleView.textSize = 11f
        subtitleView.setTextColor(Color.parseColor("#9CA3AF"))
        subtitleView.setPadding(0, scale(2), 0, 0)
        row.addView(subtitleView)
        row.setOnClickListener { onClick.invoke() }
        return row
    }

    /**
     * Moves epgAutoMatchJob onto the IO dispatcher and suspends until it finishes, so callers on
     * the Main scope are not blocked.
     */
    suspend fun applyEpgSelection(context: Context, channel: Channel, selection: EpgSelection?) {
        withContext(Dispatchers.IO) { epgAutoMatchJob(context, channel, selection) }
    }

    fun onSourceSelected(
        sources: Ref.ObjectRef<List<RegisteredEpgSource>>,
        selectedIndex: Ref.IntRef,
        sourceButton: TextView,
        loadJob: Ref.ObjectRef<Job?>,
        filterJob: Ref.ObjectRef<Job?>,
        guideChannels: Ref.ObjectRef<List<EpgSourceChannel>>,
        statusView: TextView,
        rowContainer: LinearLayout,
        scope: CoroutineScope,
        activity: Activity,
        channel: Channel,
        fetcher: EpgSourceLoader,
        searchField: EditText,
        scale: ScaleFunction,
        channelName: String,
        onDone: () -> Unit,
        dialog: Dialog,
        index: Int
    ) {
        // With no sources loaded, the call changes nothing: the button, the jobs and the rows stay
        // as they were.
        if (sources.element.isEmpty()) return
        // The index is clamped into range: with 3 sources, 5 becomes 2 and -1 becomes 0.
        val nowIndex = index.coerceIn(0, sources.element.lastIndex)
        selectedIndex.element = nowIndex
        val selectedSource = sources.element[nowIndex]
        sourceButton.text = "Source: ${selectedSource.name} \u2304"
        // The old load and filter jobs are cancelled and the cached guide list is emptied before
        // the new source loads. A search typed meanwhile then filters an empty list instead of the
        // previous source's channels.
        loadJob.element?.cancel()
        filterJob.element?.cancel()
        guideChannels.element = emptyList()
        statusView.text = "Reading guide channels from ${selectedSource.name}\u2026"
        rowContainer.removeAllViews()
        // The new job is stored in loadJob, so the next source change or a dismissal cancels it.
        loadJob.element = scope.launch {
            GuideSourceFetcher(
                activity,
                channel,
                guideChannels,
                fetcher,
                selectedSource,
                statusView,
                filterJob,
                searchField,
                sources,
                selectedIndex,
                scope,
                rowContainer,
                scale,
                channelName,
                onDone,
                dialog
            ).run()
        }
    }

    fun refreshRows(
        filterJob: Ref.ObjectRef<Job?>,
        searchField: EditText,
        guideChannels: Ref.ObjectRef<List<EpgSourceChannel>>,
        sources: Ref.ObjectRef<List<RegisteredEpgSource>>,
        selectedIndex: Ref.IntRef,
        scope: CoroutineScope,
        rowContainer: LinearLayout,
        activity: Activity,
        scale: ScaleFunction,
        channelName: String,
        statusView: TextView,
        channel: Channel,
        onDone: () -> Unit,
        dialog: Dialog
    ) {
        // Each call cancels the previous filter, so while the user types only the newest query's
        // job is kept in filterJob.
        filterJob.element?.cancel()
        // The query and the guide list are read now, on the main thread; the launched job works on
        // these values even if the holders change later.
        val query = searchField.text.toString()
        val channels = guideChannels.element
        // If the index has no source, nothing is launched, but the earlier filter has already been
        // cancelled.
        val source = sources.element.getOrNull(selectedIndex.element) ?: return
        filterJob.element = scope.launch {
            refreshGuideMatches(
                query,
                rowContainer,
                activity,
                scale,
                channelName,
                channels,
                statusView,
                source,
                scope,
                channel,
                onDone,
                dialog
            )
        }
    }

    /**
     * Matches playlist channels against the guide channels of the given sources.
     * Channels whose EPG ID already exists in a source are skipped. Exact name or
     * ID-stem matches score 100; otherwise the best prefix match scoring at least
     * 82 is kept.
     */
    fun matchChannelsToEpg(
        channels: List<Channel>,
        displayName: (Channel) -> String,
        sourceEntries: List<Pair<RegisteredEpgSource, List<EpgSourceChannel>>>,
        assignedEpgId: (Channel) -> String?
    ): LinkedHashMap<Int, MatchCandidate> {
        // This holds every non-blank guide ID from all sources and decides which channels are
        // already linked to a known ID.
        val sourceIdSet = HashSet<String>()
        val sourceIdByExact = HashMap<String, Pair<RegisteredEpgSource, EpgSourceChannel>>()
        val sourceIdByStem = HashMap<String, Pair<RegisteredEpgSource, EpgSourceChannel>>()
        val nameHits = ArrayList<Triple<String, RegisteredEpgSource, EpgSourceChannel>>()
        for ((source, guideChannels) in sourceEntries) {
            for (entry in guideChannels) {
                if (!entry.id.isBlank()) {
                    sourceIdSet.add(entry.id)
                }
                // Each guide entry gives two keys: its normalised name, and its ID stem, cut
                // before '@' and then before the first '.'. For example, "BBCOne.uk@src" gives
                // "bbcone".
                val nameKey = normalizeChannelName(entry.name)
                val prefix = entry.id.substringBefore('@')
                val normalizedName = normalizeChannelName(prefix.substringBefore('.'))
                if (nameKey.length >= 2) {
                    // putIfAbsent keeps the first entry per key, so the order of sourceEntries
                    // decides which source wins a tie.
                    sourceIdByExact.putIfAbsent(nameKey, source to entry)
                    nameHits += Triple(nameKey, source, entry)
                }
                if (normalizedName.length >= 2) {
                    sourceIdByStem.putIfAbsent(normalizedName, source to entry)
                }
            }
        }

        // Results are keyed by streamId in channel order; channels with no match get no entry.
        val out = LinkedHashMap<Int, MatchCandidate>()
        for (channel in channels) {
            // The assigned EPG ID is checked before tvgId. A channel whose trimmed ID already
            // exists in any source is left out.
            val channelEpgId = (assignedEpgId(channel) ?: channel.tvgId)?.trim()
            if (!channelEpgId.isNullOrEmpty() && sourceIdSet.contains(channelEpgId)) continue
            var fullEpgId = normalizeChannelName(displayName(channel))
            val id = normalizeChannelName(channel.name)
            // Channels are skipped when both the display-name key and the raw-name key are shorter
            // than 2 characters.
            if (fullEpgId.length < 2 && id.length < 2) continue

            // Lookup order: display name, raw name, display name as an ID stem, raw name as an ID
            // stem. The first hit scores 100.
            val exact = sourceIdByExact[fullEpgId]
                ?: sourceIdByExact[id]
                ?: sourceIdByStem[fullEpgId]
                ?: sourceIdByStem[id]
            if (exact != null) {
                out[channel.streamId] = MatchCandidate(exact.second, exact.first, 100)
                continue
            }
            // A display key shorter than 3 characters is replaced by the raw-name key for the
            // prefix pass.
            if (fullEpgId.length < 3) {
                fullEpgId = id
            }
            if (fullEpgId.length >= 4) {
                var bestHit: Pair<RegisteredEpgSource, EpgSourceChannel>? = null
                var bestScore = 0
                for ((t, source, entry) in nameHits) {
                    if (t.length < 3) continue
                    val score = when {
                        t == fullEpgId -> 100
                        // The score is 80 plus ten times the shorter key's length divided by the
                        // longer one's, using integer division. Prefix scores therefore range from
                        // 80 to 89, and the 82 cut-off needs the shorter key to be at least a
                        // fifth as long. For example, "skysports" (9) against "skysportsmain" (13)
                        // gives 80+90/13 = 86.
                        fullEpgId.startsWith(t) && t.length >= 5 -> 80 + (t.length * 10 / fullEpgId.length)
                        t.startsWith(fullEpgId) && fullEpgId.length >= 5 -> 80 + (fullEpgId.length * 10 / t.length)
                        else -> 0
                    }
                    if (score > bestScore) {
                        bestHit = source to entry
                        bestScore = score
                        // Only an exact name (100) reaches 95, so the loop stops early only on an
                        // exact hit. Otherwise the strict > keeps the earliest entry among equal
                        // scores.
                        if (score >= 95) break
                    }
                }
                val best = bestHit
                if (best != null && bestScore >= 82) {
                    out[channel.streamId] = MatchCandidate(best.second, best.first, bestScore)
                }
            }
        }
        return out
    }

    /**
     * Primary buttons get cyan text. All buttons share the focus background of the guide rows and
     * are focusable for key navigation.
     */
    fun createActionButton(
        ctx: Activity,
        text: String,
        scale: ScaleFunction,
        primary: Boolean,
        onClick: () -> Unit
    ): TextView = TextView(ctx).apply {
        this.text = text
        textSize = 12f
        setTextColor(if (primary) Color.parseColor("#00E5FF") else Color.WHITE)
        setTypeface(null, android.graphics.Typeface.BOLD)
        isFocusable = true
        isClickable = true
        setPadding(scale(12), scale(8), scale(12), scale(8))
        setBackgroundResource(R.drawable.focus_highlight_bg)
        setOnClickListener { onClick.invoke() }
    }

    /**
     * The steps run in this order. Leading tags are stripped first, then any bracketed text and
     * quality markers become spaces. "&" turns into "and" before all non-alphanumerics are
     * removed. Example: "UK: Sky Sports (Backup) HD & More" becomes "skysportsandmore".
     */
    fun normalizeChannelName(raw: String): String =
        raw.replace(PREFIX_PATTERN, "")
            .replace(Regex("[\\[\\(][^\\]\\)]*[\\]\\)]"), " ")
            .replace(QUALITY_PATTERN, " ")
            .lowercase(Locale.ROOT)
            .replace("&", " and ")
            .replace(NON_ALPHANUMERIC_PATTERN, "")
            .trim()

    /**
     * The toast shows at once. The match then runs on a new Main scope made for this call, which
     * nothing here cancels. It gets the application context and the caller's context.
     */
    fun startAutoMatch(
        context: Context,
        playlistId: Long,
        groupName: String,
        onDone: () -> Unit
    ) {
        // The application context is taken once here and passed to autoMatchEpg next to the
        // caller's context.
        val appCtx = context.applicationContext
        Toast.makeText(context, "Scanning EPG sources to auto-match channels…", Toast.LENGTH_SHORT).show()
        CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
            autoMatchEpg(appCtx, playlistId, groupName, context, onDone)
        }
    }

    fun showAssignEpgDialog(
        activity: Activity,
        channel: Channel,
        onDone: () -> Unit
    ) {
        // ScaleFunction turns dp values into pixels with this density; every padding, margin and
        // size cap below goes through it.
        val density = activity.resources.displayMetrics.density
        val scale = ScaleFunction(density, 1)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        val fetcher = EpgSourceLoader(activity)
        // The user's names are stored under ChannelNameStore.buildKey(playlistId, streamId); with
        // no entry there, the playlist's name is shown.
        val channelNames = activity.getSharedPreferences("channel_names", Context.MODE_PRIVATE)
        // A name the user gave the channel wins over the playlist's name.
        val channelName = channelNames.getString(
            ChannelNameStore.buildKey(channel.playlistId, channel.streamId),
            null
        ) ?: channel.name

        val dialog = Dialog(activity, R.style.Theme_Mitalin_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = LinearLayout(activity)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(scale(20), scale(18), scale(20), scale(16))
        val background = GradientDrawable()
        background.setColor(Color.parseColor("#F512151C"))
        background.cornerRadius = scale(16).toFloat()
        background.setStroke(scale(1), Color.parseColor("#33FFFFFF"))
        root.background = background

        val header = LinearLayout(activity)
        header.orientation = LinearLayout.HORIZONTAL
        header.gravity = Gravity.CENTER_VERTICAL
        val title = TextView(activity)
        title.text = "Assign EPG: $channelName"
        title.textSize = 17f
        title.setTextColor(Color.WHITE)
        title.setTypeface(null, android.graphics.Typeface.BOLD)
        title.maxLines = 1
        title.ellipsize = TextUtils.TruncateAt.END
        header.addView(title, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        header.addView(createActionButton(activity, "Close", scale, false) { dialog.dismiss() })
        root.addView(header, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        // The synced plan's entry for this stream takes priority. A blank playlist tvgId counts as
        // missing, and "Automatic" is shown when neither value exists.
        val syncedChannel: SyncedEpgChannel? = SyncedEpgStore.get(activity).getPlan(channel.playlistId)
            ?.channels
            ?.firstOrNull { it.streamId == channel.streamId }
        val currentEpgId = syncedChannel?.tvgId
            ?: channel.tvgId?.takeUnless { it.isBlank() }
            ?: "Automatic"
        val currentView = TextView(activity)
        currentView.text = "Current EPG ID: $currentEpgId"
        currentView.textSize = 12f
        currentView.setTextColor(Color.parseColor("#00E5FF"))
        currentView.setPadding(0, scale(4), 0, scale(8))
        root.addView(currentView, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        val actions = LinearLayout(activity)
        actions.orientation = LinearLayout.HORIZONTAL
        actions.gravity = Gravity.CENTER_VERTICAL
        actions.setPadding(0, 0, 0, scale(8))
        // The source button starts with an empty click handler; the real picker listener is
        // attached once the Ref holders below exist.
        val sourceButton = createActionButton(activity, "Source: Loading\u2026", scale, false) {}
        sourceButton.setSingleLine(true)
        sourceButton.ellipsize = TextUtils.TruncateAt.END
        val sourceParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        sourceParams.bottomMargin = scale(8)
        root.addView(sourceButton, sourceParams)
        val autoMatchButton = createActionButton(
            activity,
            "\u2728 Auto-match group EPG",
            scale,
            true,
            AutoMatchGroupAction(dialog, activity, channel, onDone)
        )
        val autoMatchParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        autoMatchParams.marginEnd = scale(8)
        actions.addView(autoMatchButton, autoMatchParams)
        actions.addView(
            createActionButton(
                activity,
                "Reset automatic",
                scale,
                false,
                ResetEpgAction(scope, activity, channel, onDone, dialog)
            ),
            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        )
        root.addView(actions, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        val searchField = EditText(activity)
        searchField.hint = "Search EPG channel name or ID\u2026"
        searchField.setSingleLine(true)
        searchField.setTextColor(Color.WHITE)
        searchField.setHintTextColor(Color.parseColor("#9CA3AF"))
        searchField.textSize = 14f
        searchField.setPadding(scale(12), scale(8), scale(12), scale(8))
        searchField.setBackgroundResource(R.drawable.focus_highlight_bg)
        val searchParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        searchParams.bottomMargin = scale(8)
        root.addView(searchField, searchParams)

        val statusView = TextView(activity)
        statusView.text = "Loading guide channels\u2026"
        statusView.textSize = 12f
        statusView.setTextColor(Color.parseColor("#9CA3AF"))
        statusView.setPadding(scale(4), 0, scale(4), scale(6))
        root.addView(statusView, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        val scrollView = ScrollView(activity)
        val rowContainer = LinearLayout(activity)
        rowContainer.orientation = LinearLayout.VERTICAL
        scrollView.addView(rowContainer, ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // The weight of 1 with a height of 0 lets the list take the dialog height that the fixed
        // rows above leave over.
        root.addView(scrollView, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        // Shared with the listeners and background tasks of this dialog.
        val sources = Ref.ObjectRef<List<RegisteredEpgSource>>()
        sources.element = emptyList()
        val selectedIndex = Ref.IntRef()
        val guideChannels = Ref.ObjectRef<List<EpgSourceChannel>>()
        guideChannels.element = emptyList()
        val filterJob = Ref.ObjectRef<Job?>()
        val loadJob = Ref.ObjectRef<Job?>()

        sourceButton.setOnClickListener(
            SourcePickerClickListener(
                scale,
                fetcher,
                onDone,
                activity,
                dialog,
                searchField,
                rowContainer,
                sourceButton,
                statusView,
                channelName,
                selectedIndex,
                sources,
                loadJob,
                filterJob,
                guideChannels,
                scope,
                channel
            )
        )
        searchField.addTextChangedListener(
            ChannelEditTextWatcher(
                filterJob,
                searchField,
                guideChannels,
                sources,
                selectedIndex,
                scope,
                rowContainer,
                activity,
                scale,
                channelName,
                statusView,
                channel,
                onDone,
                dialog
            )
        )
        // Cancelling the scope on dismiss also cancels the load, filter, reset and picker jobs
        // launched on it.
        dialog.setOnDismissListener { scope.cancel() }
        dialog.setContentView(root)

        val screenWidth = DisplayHelper.screenWidth(activity)
        val screenHeight = DisplayHelper.screenHeight(activity)
        val window = dialog.window
        if (window != null) {
            // The size is 84% of the screen, capped at 680 by 540 dp. On a 1920-pixel-wide screen
            // with density 2, 1612 is capped to 1360.
            val width = (screenWidth * 0.84f).toInt().coerceAtMost(scale(680))
            val height = (screenHeight * 0.84f).toInt().coerceAtMost(scale(540))
            window.setLayout(width, height)
            window.setGravity(Gravity.CENTER)
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.setDimAmount(0.72f)
            // Adjust-resize keeps the list above the soft keyboard; always-hidden keeps the
            // keyboard closed when the dialog opens.
            window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            )
        }
        dialog.show()
        // Sources load after show(), so the dialog first appears with its "Loading" texts and then
        // the picker fills the holders.
        scope.launch {
            EpgSourcePicker(
                sources,
                statusView,
                sourceButton,
                activity,
                channel,
                syncedChannel,
                selectedIndex,
                loadJob,
                filterJob,
                guideChannels,
                rowContainer,
                scope,
                fetcher,
                searchField,
                scale,
                channelName,
                onDone,
                dialog
            ).run()
        }
    }
}
