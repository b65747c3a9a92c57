/*
 * Shows the downloads and recordings screen: a live progress row for the running capture, series
 * rules, upcoming and missed scheduled recordings, and finished items grouped by day, with a
 * details panel beside them. onCreate checks the entitlement first and builds either a phone
 * layout (header, list and detail panel side by side) or a TV layout whose navigation rail is
 * captured, collapsed and wired to shared key and focus listeners. reloadList rebuilds every row
 * from RecordingStore and RecordingService, and records the focusable rows in `rows` in on-screen
 * order. dispatchKeyEvent reads `rows` to move D-pad focus itself. A main-thread runnable, posted
 * in onResume and removed in onPause, polls RecordingService every second while a capture runs and
 * rebuilds the list once when it stops.
 */
package tv.mitalin.iptv.ui.recordings

import app.cast.ClickDispatcher
import android.Manifest
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.app.ActivityCompat
import app.host.HostActivity
import app.player.ClickActionListener
import coil.Coil
import coil.request.ImageRequest
import app.tracking.DispatchLambda2
import app.ui.AppearanceHelper
import app.ui.DialogHelper
import app.ui.NavigationTarget
import app.ui.ViewActionListener
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import app.addon.ui.BackPressHandler
import app.addon.ui.FocusChangeHandler
import app.addon.ui.ItemLongClickListener
import app.addon.ui.RemoteKeyListener
import app.recordings.listeners.ActivityExitAction
import app.recordings.listeners.EmptyUnitAction
import app.recordings.listeners.FocusActionListener
import app.recordings.listeners.NavigationClickListener
import app.recordings.listeners.RailLabelUpdater
import app.recordings.listeners.RailOriginalState
import app.recordings.listeners.RecordingActionClickListener
import app.recordings.listeners.RecordingFocusListener
import app.recordings.listeners.RecordingFocusTarget
import app.recordings.listeners.RecordingsFocusRunnable
import app.recordings.listeners.RecordingsNavClickListener
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.AppearanceSettings
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.ProfileAvatars
import tv.mitalin.iptv.data.Recording
import tv.mitalin.iptv.data.RecordingService
import tv.mitalin.iptv.data.RecordingStore
import tv.mitalin.iptv.data.TransferProgress
import tv.mitalin.iptv.util.DisplayHelper

class RecordingsActivity : HostActivity() {
    /**
     * Assigned in onCreate only after the entitlement check passes, which is why onResume tests
     * isInitialized before touching any view.
     */
    lateinit var listContainer: LinearLayout
    /**
     * This and the next two views make up the details panel; only showDetails and clearDetails
     * write them.
     */
    lateinit var textTitle: TextView
    lateinit var textMeta: TextView
    lateinit var textDescription: TextView
    /**
     * Both progress fields point at the views of the active row that reloadList last built, and
     * are reset to null at every rebuild so updateProgress never writes to a detached row.
     */
    var progressText: TextView? = null
    var progressBar: ProgressBar? = null
    // Cached RecordingService.active, refreshed in onCreate and onResume.
    var recordingActive: Boolean = false
    /**
     * Set only in the non-TV branch when the root layout exists; otherwise it stays null and
     * applyPanelWeights leaves the list's layout params alone.
     */
    var scrollView: ScrollView? = null

    // Rail button restored by restoreFocus(); defaults to the downloads button.
    var lastFocusId: Int = R.id.settings_mini_downloads

    /** Main-thread handler for the periodic task below. */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Created only in the TV branch, so on phones the invoke in onResume is skipped.
     */
    var contentUpdater: RailLabelUpdater? = null

    // Focusable rows of the list, used for D-pad navigation.
    val rows = ArrayList<RecordingFocusTarget>()
    var pendingId: Long? = null

    // Cached label formatters.
    val dayFormat = SimpleDateFormat("EEEE d MMMM", Locale.getDefault())
    /**
     * 24-hour clock used by describeRecording for the start and end times of live recordings.
     */
    val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    // Posted from onResume and cancelled in onPause.
    val refreshRunnable: Runnable = object : Runnable {
        // No branch reposts unless a capture is active, so if none was running at the first tick,
        // polling only starts again from the next onResume.
        override fun run() {
            // While a recording runs its progress is refreshed every second; when it ends the list
            // is rebuilt once.
            if (RecordingService.active) {
                updateProgress()
                // Reschedules itself one second later; this chain is the only place progress is
                // refreshed after the row is built.
                handler.postDelayed(this, 1_000L)
            } else if (recordingActive) {
                // Cleared before the reload so the rebuild runs once, and because nothing reposts
                // here the polling ends until the next onResume.
                recordingActive = false
                reloadList()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The saved appearance is loaded and applied before super.onCreate and setContentView run.
        val appearanceState = AppearanceHelper.loadAppearance(this)
        AppearanceHelper.applyTheme(this, appearanceState.theme)
        super.onCreate(savedInstanceState)

        // Local recording/downloading requires a valid entitlement.
        val entitlementManager = EntitlementManager(this)
        // On failure onCreate returns before setContentView, so the lateinit views stay unset and
        // the back-press callback is never registered.
        if (!entitlementManager.isEntitlementValid()) {
            DialogHelper.buildPremiumDialog(this, "Live TV Recording", EmptyUnitAction.Empty, ActivityExitAction(this, 0))
            return
        }

        setContentView(R.layout.activity_recordings)

        // POST_NOTIFICATIONS is a runtime permission from API 33 on; the request is made only
        // while it is not granted, and the screen is built whatever the answer.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
            }
        }

        listContainer = findViewById(R.id.recordings_list)
        textTitle = findViewById(R.id.recording_details_title)
        textMeta = findViewById(R.id.recording_details_meta)
        textDescription = findViewById(R.id.recording_details_description)

        // Phone and tablet path: the TV rail is hidden, and the list and detail panel are
        // rearranged under a custom header.
        if (DisplayHelper.isNotTelevision(this)) {
            DisplayHelper.applyContentInsets(this, false)
            findViewById<View>(R.id.recordings_tev_buttons)?.visibility = View.GONE
            val rightPanel = findViewById<View>(R.id.recordings_right_panel)
            val root = findViewById<LinearLayout>(R.id.activity_recordings_root)
            // Vertical orientation lets the header added at index 0 sit above the content row.
            root?.orientation = LinearLayout.VERTICAL
            if (root != null) {
                DisplayHelper.applyInsetPadding(true, false, root)
            }

            // Keep enough bottom padding after switching to the vertical layout.
            val sv = listContainer.parent as? ScrollView
            sv?.clipToPadding = false
            // The large bottom padding, with clipToPadding off on the ScrollView and the panel,
            // lets the last rows scroll into view instead of being cut off at the edge.
            listContainer.setPadding(dp(16), dp(8), dp(16), dp(96))
            (rightPanel as? ViewGroup)?.clipToPadding = false
            rightPanel?.setPadding(
                rightPanel.paddingLeft,
                rightPanel.paddingTop,
                rightPanel.paddingRight,
                dp(96)
            )

            // Restructure layout: scrollView and rightPanel become a side-by-side row
            if (root != null) {
                // Detach from current parents
                (sv?.parent as? ViewGroup)?.removeView(sv)
                (rightPanel?.parent as? ViewGroup)?.removeView(rightPanel)

                // Create horizontal container
                val hContainer = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                }

                // Add scrollView (weight 1) and rightPanel (weight 2)
                if (sv != null) hContainer.addView(sv, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
                if (rightPanel != null) hContainer.addView(rightPanel, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2f))

                // Add the horizontal container to the root
                scrollView = sv
                // Zero height with weight 1 makes the row fill whatever height the header leaves.
                root.addView(hContainer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            }

            val mobileHeader = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(14), dp(12), dp(16), dp(8))
            }

            val backBtn = TextView(this).apply {
                text = "\u2190" // ←
                textSize = 20f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                setPadding(dp(6), dp(4), dp(14), dp(4))
                isClickable = true
                isFocusable = true
                isFocusableInTouchMode = false
                contentDescription = "Back"
                setOnClickListener(RecordingsNavClickListener(this@RecordingsActivity, 1))
            }
            mobileHeader.addView(backBtn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

            val titleText = TextView(this).apply {
                text = "Downloads & Recordings"
                setTextColor(Color.WHITE)
                textSize = 20f
                setTypeface(null, Typeface.BOLD)
            }
            mobileHeader.addView(titleText, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

            // Index 0 puts the header above the content row.
            root?.addView(mobileHeader, 0)

            // Runs after the restructuring so the weights land on the children of the new
            // horizontal container.
            applyPanelWeights()
            DialogHelper.showFloatingBar(this, NavigationTarget.VOD, "",
                onRecordings = ActivityExitAction(this, 1),
                onSettings = ActivityExitAction(this, 2))
        } else { // TV mode
            val tevButtons = findViewById<LinearLayout>(R.id.recordings_tev_buttons)

            // Navigation rail button ids.
            val lRecMiniNavIds = buildList {
                add(R.id.settings_mini_settings)
                add(R.id.settings_mini_home)
                add(R.id.settings_mini_scorecenter)
                add(R.id.settings_mini_plex)
                add(R.id.settings_mini_search)
                add(R.id.settings_mini_movies)
                add(R.id.settings_mini_downloads)
                add(R.id.settings_mini_vod)
                add(R.id.settings_mini_profile)
            }

            // The profile button is also in the rail list, so it is both a rail item and the
            // avatar target.
            val lRecAvatarCycle = findViewById<TextView>(R.id.settings_mini_profile)

            // Bind the profile header to the rail buttons.
            ProfileAvatars.binding(this, lRecAvatarCycle, ArrayList(lRecMiniNavIds.map { findViewById<View>(it) }), true)

            // Store original states for expand/collapse labels.
            val lRecMiniState = LinkedHashMap<Int, RailOriginalState>()
            // Captures each button's expanded look before the collapse below overwrites it, so
            // applyRowLayouts can restore it; the layout gravity is stored as -1 when the params
            // are not LinearLayout params.
            lRecMiniNavIds.forEach { id ->
                val view = findViewById<TextView>(id)
                // Left key stays on the rail button.
                view.nextFocusLeftId = id
                val params = view.layoutParams as? LinearLayout.LayoutParams
                lRecMiniState[id] = RailOriginalState(
                    view.text,
                    view.gravity,
                    view.compoundDrawablePadding,
                    view.paddingStart,
                    view.paddingEnd,
                    view.paddingTop,
                    view.paddingBottom,
                    view.layoutParams.width,
                    params?.gravity ?: -1
                )
            }
            // Receives the captured map; onResume invokes it each time the screen returns.
            contentUpdater = RailLabelUpdater(this, lRecMiniNavIds, lRecAvatarCycle, lRecMiniState)
            // Apply saved appearance after the state map is populated.
            AppearanceSettings(this).applyNavigationVisibility(this)
            // Marks this screen's own rail entry as the current one.
            findViewById<View>(R.id.settings_mini_downloads)?.isSelected = true

            // One focus listener and one key listener instance are shared by every rail button.
            val focusListener = FocusActionListener(this, tevButtons, lRecMiniNavIds, lRecMiniState, 0)
            val remoteKeyListener = RemoteKeyListener(this, 11, lRecMiniNavIds)

            lRecMiniNavIds.forEach { id ->
                val view = findViewById<View>(id)
                view.setOnKeyListener(remoteKeyListener)
                view.onFocusChangeListener = focusListener
            }

            val tevWrapParams = tevButtons.layoutParams
            // Collapsed width; the buttons are set to MATCH_PARENT inside it by applyRowLayouts.
            tevWrapParams.width = dp(56) // collapsed rail width
            tevButtons.layoutParams = tevWrapParams

            // Start with the rail collapsed.
            RecordingsActivity.applyRowLayouts(tevButtons, lRecMiniNavIds, this@RecordingsActivity, lRecMiniState, selfNormal = false)

            findViewById<View>(R.id.settings_mini_home).setOnClickListener(RecordingsNavClickListener(this, 4))
            findViewById<View>(R.id.settings_mini_scorecenter).setOnClickListener(RecordingsNavClickListener(this, 5))
            findViewById<View>(R.id.settings_mini_notif).setOnClickListener(RecordingsNavClickListener(this, 6))
            findViewById<View>(R.id.settings_mini_plex).setOnClickListener(RecordingsNavClickListener(this, 7))
            findViewById<View>(R.id.settings_mini_search)?.setOnClickListener(RecordingsNavClickListener(this, 8))
            findViewById<View>(R.id.settings_mini_movies).setOnClickListener(RecordingsNavClickListener(this, 9))
            // The downloads button is the current screen, so it gets a different listener class
            // from its neighbours.
            findViewById<View>(R.id.settings_mini_downloads).setOnClickListener(NavigationClickListener(0))
            findViewById<View>(R.id.settings_mini_vod).setOnClickListener(RecordingsNavClickListener(this, 0))
            findViewById<View>(R.id.settings_mini_settings).setOnClickListener(RecordingsNavClickListener(this, 2))

            lRecAvatarCycle.setOnClickListener(ViewActionListener(this, lRecMiniNavIds, lRecAvatarCycle, lRecMiniState, tevButtons, 8))
        }

        // Cache the recording state.
        recordingActive = RecordingService.active
        reloadList()

        // Registered with the activity as lifecycle owner, so the callback is removed when the
        // activity is destroyed.
        onBackPressedDispatcher.addCallback(this, BackPressHandler(7, this))
    }

    /**
     * Only keys arriving while a list row has focus are handled here; with focus on the rail,
     * index is -1 and every key goes to the framework.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val index = focusedRowIndex()
        // While a list row has focus, the activity handles D-pad navigation itself.
        if (index >= 0 && listOf(
                KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_RIGHT
            ).contains(event.keyCode)
        ) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (event.keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // Example: with focus on row 0, UP gives coerceIn(-1, 0..lastIndex) = 0,
                        // so focus stays on the first row; DOWN on the last row stays on it too.
                        // Both keys land on the neighbour's card even when focus was on a delete
                        // button.
                        val step = if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP) -1 else 1
                        rows[(index + step).coerceIn(0, rows.lastIndex)].card.requestFocus()
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // LEFT always leaves the list for the rail; on non-TV devices restoreFocus
                        // does nothing, yet the key is still consumed.
                        restoreFocus()
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // For the active, series, scheduled and missed rows the card and delete
                        // button are one view, so RIGHT keeps focus where it is.
                        rows[index].deleteButton.requestFocus()
                        return true
                    }
                }
            }
            // Key-up events for these four keys are consumed as well, so the default focus search
            // never sees them while a row is focused.
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * The list is rebuilt on every return because recordings may have been added, removed or
     * finished while the screen was hidden.
     */
    override fun onResume() {
        super.onResume()
        // Without an entitlement onCreate stopped before the views; only the upgrade dialog shows.
        if (!::listContainer.isInitialized) return
        contentUpdater?.invoke()
        // Refresh cached recording state.
        recordingActive = RecordingService.active
        reloadList()
        // Removing first keeps at most one copy of the runnable queued, even if onResume runs
        // twice without onPause.
        handler.removeCallbacks(refreshRunnable)
        handler.postDelayed(refreshRunnable, 1000)
    }

    override fun onPause() {
        // Stops the polling while the screen is not in the foreground.
        handler.removeCallbacks(refreshRunnable)
        super.onPause()
    }

    /**
     * Builds the sections in a fixed order (active row, series rules, upcoming, missed, finished
     * by day), and `rows` follows the same order because dispatchKeyEvent moves focus by index ±1.
     * Rows shown through addSectionHeader are never added to `rows`, so D-pad navigation skips
     * them.
     */
    fun reloadList() {
        // Rows and views are cleared together so no index in `rows` can point at a removed view.
        rows.clear()
        listContainer.removeAllViews()

        // Clear stale progress view references.
        progressText = null
        progressBar = null

        val store = RecordingStore(this)
        val recId = RecordingService.recordingId

        // Finished items, without the one currently being captured.
        val recordings = store.loadRecordings().filter { !(recId > 0L && it.id == recId) }

        val series = store.getSeriesRecordings()
        val nowSec = System.currentTimeMillis() / 1000L
        // Scheduled recordings other than the active one.
        val exports = store.loadScheduled().filter { it.id != RecordingService.recordingId }
        // Any slot whose stop time is still ahead counts as upcoming, including one already
        // running; the earliest start comes first.
        val upcoming = exports.filter { it.stopUnix > nowSec }.sortedBy { it.startUnix }
        // Missed means the stop time passed within the last 30 days (30 × 86,400 = 2,592,000
        // seconds), newest first; slots older than that show in neither list.
        val missedu = exports.filter { it.stopUnix <= nowSec && it.stopUnix > nowSec - 30 * 86400L }.sortedByDescending { it.stopUnix }

        // Active recording/download row with progress and a Stop button.
        if (RecordingService.active) {
            val activeRow = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(14), dp(10), dp(14), dp(10))
            }
            val progressCol = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(8), dp(8), dp(8), dp(8))
            }
            val progressLabel = TextView(this).apply {
                setTextColor(Color.parseColor("#00E5FF"))
                textSize = 14f
                setTypeface(null, Typeface.BOLD)
            }
            progressCol.addView(progressLabel)
            progressText = progressLabel
            // Max 100 makes progress a plain percentage, as returned by getProgressPercent.
            val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
            progressCol.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(8)))
            progressBar = bar
            activeRow.addView(progressCol, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // Fills the label at once so the row is not blank until the first one-second tick.
            updateProgress()

            val stopBtn = TextView(this).apply {
                text = "Stop"
                setTextColor(Color.parseColor("#FF3B30"))
                textSize = 13f
                isFocusable = true
                isClickable = true
                setPadding(dp(14), dp(8), dp(14), dp(8))
                setBackgroundResource(R.drawable.settings_mini_button_focus)
                setOnClickListener(RecordingsNavClickListener(this@RecordingsActivity, 3))
            }
            // The Stop button is both card and delete target in `rows`, so it is the only focus
            // stop of the active row.
            activeRow.addView(stopBtn)

            // Sentinel id for the active row.
            rows.add(RecordingFocusTarget(-999L, stopBtn, stopBtn))
            listContainer.addView(activeRow)
        }
        // Each rule row goes through addFocusableRow with the confirm_cancel_series message, and
        // the rule is passed to the DispatchLambda2 that runs as its click action.
        if (series.isNotEmpty()) {
            addSectionTitle(getString(R.string.series_recordings_title))
            for (rule in series) {
                val label = "${rule.title} · ${rule.channelName}"
                addFocusableRow(rule.id, label, R.string.confirm_cancel_series, DispatchLambda2(this, 27, rule))
            }
        }

        if (upcoming.isNotEmpty()) {
            addSectionTitle(getString(R.string.upcoming_scheduled_title))
            val dateFmt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
            for (rec in upcoming) {
                // Prefers the programme's own start and falls back to the slot start when it is 0
                // or less; the values are in seconds, hence the × 1000 for Date.
                val start = rec.programmeStartUnix.takeIf { it > 0 } ?: rec.startUnix
                val whenText = dateFmt.format(Date(start * 1000))
                val label = "${rec.title} · ${rec.channelName} · $whenText"
                // seriesId 0 marks a standalone schedule, which gets a focusable row; items from a
                // series rule are shown as plain text.
                if (rec.seriesId == 0L) {
                    addFocusableRow(rec.id, label, R.string.confirm_cancel_scheduled, DispatchLambda2(this, 28, rec))
                } else {
                    // Series-derived rows are shown as upcoming but not cancellable here.
                    addSectionHeader(rec.title, "${rec.channelName} · $whenText")
                }
            }
        }

        if (missedu.isNotEmpty()) {
            addSectionTitle("Missed or incomplete recordings")
            for (rec in missedu) {
                // Missed rows are built inline instead of through addFocusableRow, so they get a
                // ClickDispatcher instead of a confirmation listener.
                val row = TextView(this).apply {
                    text = "${rec.title} · Recover from catch-up"
                    textSize = 15f
                    setTextColor(Color.WHITE)
                    setPadding(dp(16), dp(12), dp(16), dp(12))
                    isFocusable = true
                    isClickable = true
                    setBackgroundResource(R.drawable.settings_mini_button_focus)
                    setOnClickListener(ClickDispatcher(this, this@RecordingsActivity, rec, 19))
                }
                // Card and delete target are the same view, as with the other non-finished rows.
                rows.add(RecordingFocusTarget(rec.id, row, row))
                listContainer.addView(row)
            }
        }

        // The active row is not in this check: while a capture runs with nothing else to show, the
        // code falls through, adds no groups and still schedules TV focus.
        val empty = recordings.isEmpty() && series.isEmpty() && upcoming.isEmpty() && missedu.isEmpty()
        if (empty && !RecordingService.active) {
            addSectionHeader("No downloads or recordings", "Download VOD / add-on / server titles or record a live channel.")
            // The empty state clears the details and sends focus back to the rail, since no list
            // row exists to take it.
            clearDetails()
            restoreFocus()
            return
        }

        // Group remaining finished items by date heading.
        val groupedByDate = LinkedHashMap<String, MutableList<Recording>>()
        for (rec in recordings) {
            val date = dayFormat.format(Date(rec.startUnix * 1000))
            groupedByDate.getOrPut(date) { mutableListOf() }.add(rec)
        }

        for ((date, group) in groupedByDate) {
            addSectionTitle(date)
            val items = group.sortedByDescending { it.startUnix }
            for (rec in items) {
                val isMobile = DisplayHelper.isNotTelevision(this)
                val entry = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    // mobile: flush left anchor.
                    if (isMobile) setPadding(0, dp(6), 0, dp(6)) else setPadding(dp(14), dp(10), dp(14), dp(10))
                }
                val main = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    // On TV the card and delete button are separate focus stops; on phones they
                    // are touch-only.
                    isFocusable = !isMobile
                    isClickable = true
                    setBackgroundResource(R.drawable.recording_row_focus)
                    if (isMobile) {
                        setPadding(dp(12), dp(10), dp(12), dp(10))
                        DisplayHelper.applyTouchStyle(this)
                    } else {
                        setPadding(dp(6), dp(6), dp(6), dp(6))
                    }
                    // The same listener and focus listener classes serve the delete button with
                    // selector 1, and here with 0.
                    setOnClickListener(RecordingActionClickListener(this@RecordingsActivity, rec, 0))
                    // API guard for setOnLongClickListener.
                    if (Build.VERSION.SDK_INT >= 29) {
                        setOnLongClickListener(ItemLongClickListener(this@RecordingsActivity, 7, rec))
                    }
                    setOnFocusChangeListener(RecordingFocusListener(this@RecordingsActivity, rec, 0))
                }
                // Title, details, channel and (on mobile) description.
                val h2Col = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                }
                h2Col.addView(TextView(this).apply {
                    text = rec.title
                    setTextColor(Color.WHITE)
                    textSize = 15f
                    setTypeface(null, Typeface.BOLD)
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                })
                h2Col.addView(TextView(this).apply {
                    text = describeRecording(rec)
                    setTextColor(Color.parseColor("#9CA3AF"))
                    textSize = 12f
                    setPadding(0, dp(3), 0, 0)
                })
                h2Col.addView(TextView(this).apply {
                    text = rec.channelName
                    setTextColor(Color.parseColor("#00E5FF"))
                    textSize = 12f
                    setPadding(0, dp(3), 0, 0)
                })
                if (isMobile) {
                    val desc = rec.description
                    if (!desc.isNullOrBlank()) {
                        h2Col.addView(TextView(this).apply {
                            text = rec.description
                            setTextColor(Color.parseColor("#B3FFFFFF"))
                            textSize = 12f
                            maxLines = 2
                            ellipsize = TextUtils.TruncateAt.END
                            setPadding(0, dp(4), 0, 0)
                        })
                    }
                }
                main.addView(h2Col, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                val channelLogo = ImageView(this).apply {
                    isFocusable = false
                    isClickable = false
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    setPadding(dp(6), dp(6), dp(6), dp(6))
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    setBackgroundResource(R.drawable.panel_emph_bg)
                    // A null logo URL is passed as an empty string; the same placeholder drawable
                    // is shown while loading and on failure.
                    val url = rec.logoUrl ?: ""
                    Coil.imageLoader(context).enqueue(
                        ImageRequest.Builder(context).data(url).target(this).placeholder(R.drawable.logo_placeholder).error(R.drawable.logo_placeholder).build()
                    )
                }
                // Fixed 56dp square with a 12dp start margin, so titles of different lengths do
                // not shift the logos.
                main.addView(channelLogo, LinearLayout.LayoutParams(dp(56), dp(56)).apply { marginStart = dp(12); gravity = Gravity.CENTER_VERTICAL })
                entry.addView(main, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                val deleteButton = TextView(this).apply {
                    text = getString(R.string.delete)
                    setTextColor(Color.parseColor("#FF3B30"))
                    textSize = 13f
                    isFocusable = !isMobile
                    isClickable = true
                    setPadding(dp(12), dp(8), dp(12), dp(8))
                    setBackgroundResource(R.drawable.settings_mini_button_focus)
                    if (isMobile) {
                        DisplayHelper.applyTouchStyle(this)
                    }
                    setOnFocusChangeListener(RecordingFocusListener(this@RecordingsActivity, rec, 1))
                    setOnClickListener(RecordingActionClickListener(this@RecordingsActivity, rec, 1))
                }
                entry.addView(deleteButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { if (isMobile) marginStart = dp(8) })
                // Unlike the other sections, finished rows keep card and delete as separate views,
                // so RIGHT moves focus from one to the other.
                rows.add(RecordingFocusTarget(rec.id, main, deleteButton))
                listContainer.addView(entry)
            }
        }
        // On TV devices, move focus into the list once it is laid out.
        scheduleTvFocus()
    }

    /**
     * Section titles are not focusable and are not added to `rows`, so D-pad navigation passes
     * over them.
     */
    fun addSectionTitle(title: String) {
        val titleView = TextView(this).apply {
            text = title
            setTextColor(Color.parseColor("#9CA3AF"))
            textSize = 13f
            setTypeface(null, Typeface.BOLD)
            setPadding(dp(4), dp(14), dp(4), dp(6))
        }
        listContainer.addView(titleView)
    }

    /**
     * Wraps onClick into a Unit-returning lambda for ClickActionListener, which also receives the
     * confirm message and label; the row is added to `rows` with one view as both card and delete
     * target.
     */
    fun addFocusableRow(id: Long, label: String, @StringRes messageRes: Int, onClick: () -> Any?) {
        val clickAction: () -> Unit = { onClick() }
        val action = TextView(this).apply {
            text = label
            textSize = 15f
            setTextColor(Color.WHITE)
            setPadding(dp(16), dp(12), dp(16), dp(12))
            isFocusable = true
            isClickable = true
            setBackgroundResource(R.drawable.settings_mini_button_focus)
            onFocusChangeListener = FocusChangeHandler(2, this@RecordingsActivity)
            setOnClickListener(ClickActionListener(this@RecordingsActivity, messageRes, label, clickAction))
        }
        rows.add(RecordingFocusTarget(id, action, action))
        listContainer.addView(action)
    }

    /**
     * Writes two non-focusable lines that never enter `rows`; used for the empty state and for
     * series-derived upcoming items.
     */
    fun addSectionHeader(title: String, meta: String) {
        val titleView = TextView(this).apply {
            text = title
            setTextColor(Color.WHITE)
            textSize = 16f
            setPadding(dp(4), dp(16), dp(4), dp(4))
        }
        listContainer.addView(titleView)
        val metaView = TextView(this).apply {
            text = meta
            setTextColor(Color.parseColor("#9CA3AF"))
            textSize = 13f
            setPadding(dp(4), 0, dp(4), dp(16))
        }
        listContainer.addView(metaView)
    }

    /**
     * The meta line is describeRecording plus the channel on a second line; a null or blank
     * description falls back to the recording_no_description string.
     */
    fun showDetails(rec: Recording) {
        textTitle.text = rec.title
        textMeta.text = "${describeRecording(rec)}\n${rec.channelName}"
        val desc = rec.description
        val text = desc?.takeIf { it.isNotBlank() } ?: getString(R.string.recording_no_description)
        textDescription.text = text
    }

    /** A scheduled or series row took focus: it has no recording to describe, so the details are cleared. */
    fun onFocusGained() = clearDetails()

    fun clearDetails() {
        textTitle.text = ""
        textMeta.text = ""
        textDescription.text = ""
    }

    /**
     * Non-live sources (sourceType set and not "live") read "Offline Download", with the duration
     * only above 60 seconds and the size when known. Live items and those with a null sourceType
     * read "start - end • duration", e.g. a 20:00 start with 5,400 seconds gives "20:00 - 21:30  •
     * 1h 30m".
     */
    fun describeRecording(rec: Recording): String {
        if (rec.sourceType != null && rec.sourceType != "live") {
            // Append a file-size label when the size is known.
            val sizeLabelLib = if (rec.fileSizeBytes > 0L) {
                // Divides by 2^20 bytes; 1,572,864,000 bytes is 1,500 MB, which reaches 1024 and
                // prints "1.46 GB", while 524,288 bytes is 0.5 MB, raised to 1 and printed "1 MB".
                val mbLib = rec.fileSizeBytes / 1_048_576.0
                "  •  " + if (mbLib >= 1024) String.format(Locale.US, "%.2f GB", mbLib / 1024) else String.format(Locale.US, "%.0f MB", mbLib.coerceAtLeast(1.0))
            } else ""
            val offlineLabel = "Offline Download"
            // Strictly greater than 60, so a download of exactly 60 seconds shows no duration.
            val durationLabel2 = if (rec.durationSeconds > 60L) "  •  ${formatDuration(rec.durationSeconds)}" else ""
            return offlineLabel + durationLabel2 + sizeLabelLib
        }
        val start = timeFormat.format(Date(rec.startUnix * 1000))
        // The end time is start plus duration, not a stored stop time.
        val end = timeFormat.format(Date((rec.startUnix + rec.durationSeconds) * 1000))
        val duration = formatDuration(rec.durationSeconds)
        // Append a file-size label when the size is known.
        val sizeLabel = if (rec.fileSizeBytes > 0L) {
            val mb = rec.fileSizeBytes / 1_048_576.0
            "  •  " + if (mb >= 1024) String.format(Locale.US, "%.2f GB", mb / 1024) else String.format(Locale.US, "%.0f MB", mb.coerceAtLeast(1.0))
        } else ""
        return "$start - $end  •  $duration$sizeLabel"
    }

    /**
     * toInt truncates: at density 1.5, dp(7) is 10.5, giving 10 pixels.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * A device counts as TV when UiModeManager reports television mode or it has the leanback or
     * television feature; other devices return without touching focus.
     */
    fun scheduleTvFocus() {
        val manager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        if (manager == null || manager.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION) {
            if (!packageManager.hasSystemFeature("android.software.leanback") &&
                !packageManager.hasSystemFeature("android.hardware.type.television")
            ) {
                return
            }
        }
        // Posting defers the focus move until after reloadList has returned and the queued layout
        // work has run.
        listContainer.post(RecordingsFocusRunnable(this, 0))
    }

    /**
     * Uses the same TV test as scheduleTvFocus; on other devices no focus is requested.
     */
    fun restoreFocus() {
        val manager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        var isTvDevice = true
        if (manager == null || manager.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION) {
            if (!packageManager.hasSystemFeature("android.software.leanback") &&
                !packageManager.hasSystemFeature("android.hardware.type.television")
            ) {
                isTvDevice = false
            }
        }
        if (isTvDevice) {
            // Prefer the last focused rail button, else the downloads button.
            val last = findViewById<View>(lastFocusId)
            // Falls back to the downloads button when lastFocusId does not resolve to a view, or
            // resolves to one that is hidden or not focusable.
            val target = if (last != null) {
                (if (last.visibility == View.VISIBLE && last.isFocusable) last else null)
                    ?: findViewById<View>(R.id.settings_mini_downloads)
            } else {
                findViewById<View>(R.id.settings_mini_downloads)
            }
            target?.requestFocus()
        }
    }

    /**
     * hasFocus is also true when focus sits on a descendant; a linear scan returns the first
     * match, or -1, e.g. when focus is on the rail.
     */
    fun focusedRowIndex(): Int {
        var index = 0
        for (row in rows) {
            if (row.card.hasFocus() || row.deleteButton.hasFocus()) {
                return index
            }
            index++
        }
        return -1
    }

    fun updateProgress() {
        // Returns quietly while the session holds no value; the text and bar writes are null-safe
        // because those views exist only while an active row is built.
        val p = RecordingService.recordingSession.value ?: return
        val kind: String = if (p.isDownload) "Downloading" else "Recording"
        // "Downloading: <title> · <progress>"
        progressText?.text = "$kind: ${p.title} · ${p.formatProgressText(this)}"
        progressBar?.apply {
            // Indeterminate while the percentage is unknown.
            isIndeterminate = p.getProgressPercent() == null
            progress = p.getProgressPercent() ?: 0
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // On non-TV devices a configuration change re-applies the insets and the panel split,
        // since screen size may have changed.
        if (DisplayHelper.isNotTelevision(this)) { DisplayHelper.applyContentInsets(this, false); applyPanelWeights() }
    }

    /**
     * Medium or larger screens show the details panel and split list to detail 3:2; smaller
     * screens hide the panel and give the list the full width.
     */
    fun applyPanelWeights() {
        val med = DisplayHelper.isMediumOrLarger(this)
        val rightPanel = findViewById<View>(R.id.recordings_right_panel)
        if (med) {
            rightPanel?.visibility = View.VISIBLE
            scrollView?.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3f)
            rightPanel?.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2f)
        } else {
            rightPanel?.visibility = View.GONE
            scrollView?.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f
            )
        }
    }

    companion object {
        const val defaultValue = 0

        // Expanded (selfNormal) restores the captured rail states; otherwise the rail is collapsed to icons.
        @JvmStatic
        fun applyRowLayouts(row: LinearLayout, navIds: List<Int>, ctx: RecordingsActivity, states: LinkedHashMap<Int, RailOriginalState>, selfNormal: Boolean) {
            val header = row.findViewById<TextView>(R.id.recordings_header)
            if (header != null) {
                header.text = ctx.getString(R.string.recordings_title)
                header.visibility = if (selfNormal) View.VISIBLE else View.GONE
            }
            for (id in navIds) {
                val view = ctx.findViewById<TextView>(id)
                val state = states[id] ?: continue
                val paddingBottom = state.paddingBottom
                val paddingTop = state.paddingTop
                if (selfNormal) {
                    view.text = state.text
                    view.gravity = state.gravity
                    view.compoundDrawablePadding = state.compoundDrawablePadding
                    view.setPaddingRelative(state.paddingStart, paddingTop, state.paddingEnd, paddingBottom)
                    val params = view.layoutParams
                    params.width = state.width
                    if (params is LinearLayout.LayoutParams) {
                        val layoutGravity = state.layoutGravity
                        // -1 means the button had no LinearLayout gravity at capture time, so the
                        // current gravity is kept.
                        if (layoutGravity != -1) {
                            params.gravity = layoutGravity
                        }
                    }
                    view.layoutParams = params
                    continue
                }
                view.text = ""
                // The collapsed look keeps the captured top and bottom padding, so row heights do
                // not change between modes.
                view.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                view.compoundDrawablePadding = 0
                val padding = ctx.dp(12)
                view.setPaddingRelative(padding, paddingTop, padding, paddingBottom)
                val params = view.layoutParams
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                if (params is LinearLayout.LayoutParams) {
                    params.gravity = Gravity.CENTER
                }
                view.layoutParams = params
            }
        }

        @JvmStatic
        fun formatDuration(seconds: Long): String {
            val hours = seconds / 3600
            val minutes = (seconds % 3600) / 60
            return when {
                hours > 0 -> "${hours}h ${minutes}m"
                minutes > 0 -> "${minutes}m"
                else -> "${seconds}s"
            }
        }
    }
}
