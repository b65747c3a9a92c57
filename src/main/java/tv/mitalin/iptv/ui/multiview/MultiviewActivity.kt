/*
 * Runs a screen that plays up to nine live channels at once in tiles, with one tile focused for
 * audio and a side menu for layout and per-tile actions. The snapshot in `state` is the single
 * record of slots, focus, layout and enlargement: each change rewrites it, then `applyLayout`
 * pushes it to the stage, sessions and audio routing, and `store.save` persists it. Channel
 * lookups run per slot as coroutines whose results are dropped once a version counter moves on.
 * Lifecycle callbacks do nothing until the parental gate passes. Audio focus, pausing and the
 * resumed flag together decide whether sessions run.
 */
package tv.mitalin.iptv.ui.multiview

import app.ui.AppearanceHelper
import app.dialog.LifecycleRefreshObserver
import app.dialog.ParentalGate
import app.kotlin.SupportUtils

import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.util.UnstableApi

import com.google.gson.Gson

import app.host.HostActivity

import java.util.concurrent.CancellationException

import kotlin.math.min

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.epg.FullscreenGuideOverlay
import tv.mitalin.iptv.util.DisplayHelper

/**
 * Requires the unstable media API. It holds per-slot arrays sized nine, which matches the nine
 * slots the session factory budgets for.
 */
@UnstableApi
class MultiviewActivity : HostActivity() {
    companion object {
        private const val EXTRA_PLAYLIST = "multiview_playlist"
        private const val EXTRA_STREAM = "multiview_stream"

        /**
         * Builds the launch intent. `seedFromIntent` ignores a playlist id of zero or below and a
         * stream id below zero.
         */
        fun intent(context: Context, playlistId: Long, streamId: Int): Intent =
            Intent(context, MultiviewActivity::class.java)
                .putExtra(EXTRA_PLAYLIST, playlistId)
                .putExtra(EXTRA_STREAM, streamId)
    }

    /**
     * One menu entry: `key` identifies the row so a page can return focus to it, and `action` runs
     * on click.
     */
    data class Row(val key: String, val title: String, val action: () -> Unit)
    /**
     * One menu screen. `focus` holds the key of the last focused row and is updated as rows gain
     * focus, so a page rebuilt after going back refocuses that row.
     */
    data class Page(val title: String, val rows: List<Row>, var focus: String? = null)

    private lateinit var root: FrameLayout
    internal lateinit var stage: MultiviewStage
    private lateinit var store: MultiviewStore
    private lateinit var sessions: MultiviewSessions
    private lateinit var sources: MultiviewSources
    private var guide: FullscreenGuideOverlay? = null
    /**
     * Slot the open guide will fill. The guide's selection callback reads it after `closeGuide`.
     */
    private var guideTarget = 0
    internal var state = MultiviewSnapshot()
    /**
     * Resolved channel per slot, or null while unresolved, failed or empty. It is kept parallel to
     * `state.slots` by swap, assign and remove.
     */
    private val channels = arrayOfNulls<Channel>(9)
    private val slotJobs = arrayOfNulls<Job>(9)
    /**
     * Bumped whenever a slot's pending lookup must be ignored. `resolve` drops any result whose
     * captured version no longer matches.
     */
    private val slotVersions = IntArray(9)
    /**
     * Engines created by the session factory. They are used for the playing check, quality changes
     * and output rebinding.
     */
    internal val engines = mutableSetOf<MultiviewMediaEngine>()
    private var menu: FrameLayout? = null
    private var menuBody: LinearLayout? = null
    private var menuScroll: ScrollView? = null
    private val pages = ArrayList<Page>()
    private var resumed = false
    private var parentalReady = false
    private var paused = false
    private var muted = false
    internal var zoomed = false
    internal var quality = 720
    /**
     * Slot whose audio plays regardless of focus. Null means audio follows the focused tile, and
     * `applyLayout` drops the pin when that slot is not shown.
     */
    private var pinnedAudio: Int? = null
    private var audioGranted = false
    /**
     * True only when sound is wanted, the screen is resumed and not paused, and focus was refused
     * or lost. Play/pause toggles clear `paused` while this is set.
     */
    private var audioBlocked = false
    private var audioRequest: AudioFocusRequest? = null
    /**
     * Back and centre keys act only on the up event when this screen also saw the down with no
     * repeat. An up that has no matching down is swallowed.
     */
    private var backArmed = false
    private var centreArmed = false
    /**
     * Uptime before which the next engine may not start. It is reset to now whenever playback
     * stops, so restarts are not delayed by an old schedule.
     */
    private var nextStart = 0L

    private val audioManager by lazy { getSystemService(AUDIO_SERVICE) as AudioManager }
    /**
     * Events are ignored unless resumed. Full or transient loss stops every session when sound is
     * wanted, but only re-routes audio when muted. Ducking passes true in the same position where
     * `updateAudio` passes `muted || !audioGranted`. Regaining focus restarts sessions unless the
     * user paused.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        if (!resumed) return@OnAudioFocusChangeListener
        when (change) {
            AudioManager.AUDIOFOCUS_LOSS,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                audioGranted = false
                if (muted) updateAudio()
                else {
                    audioBlocked = true
                    sessions.running(false)
                    clearSurfaces()
                    notice(getString(R.string.multiview_audio_blocked))
                }
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                audioGranted = false
                sessions.audio(state.focused, true)
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                audioGranted = true
                audioBlocked = false
                if (!paused) {
                    sessions.running(true)
                    updateAudio()
                }
            }
        }
    }
    /**
     * On the noisy broadcast, such as headphones being unplugged, it pauses all playback through
     * `updatePlayback`, as if the user had pressed pause.
     */
    private val noisy = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
                paused = true
                updatePlayback()
            }
        }
    }

    /**
     * The theme and orientation are applied before `super.onCreate`. An invalid entitlement ends
     * the screen at once. Content is built only inside the parental gate callback. If the activity
     * is already resumed when the gate passes, `resumePlayback` is called here, because `onResume`
     * skipped it while `parentalReady` was false.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val appearance = AppearanceHelper.loadAppearance(this)
        AppearanceHelper.applyTheme(this, appearance.theme)
        if (DisplayHelper.isNotTelevision(this)) {
            DisplayHelper.setDefaultOrientation(this, false)
        }
        super.onCreate(savedInstanceState)

        if (!EntitlementManager(this).isEntitlementValid()) {
            finish()
            return
        }
        ParentalGate.checkAccess(this, "live") {
            if (isFinishing || isDestroyed) return@checkAccess
            parentalReady = true
            initialiseContent(savedInstanceState)
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) resumePlayback()
        }
    }

    /**
     * Sets up entitlement polling, window flags, state restore, views, the session factory, tile
     * input and back handling, then lays out the tiles. `state` must be restored before `layout()`
     * is consulted for the pinned slot.
     */
    private fun initialiseContent(savedInstanceState: Bundle?) {
        // Re-checks the entitlement until it runs out, waking at least every five minutes.
        lifecycleScope.launch {
            while (!isFinishing) {
                val manager = EntitlementManager(this@MultiviewActivity)
                // Starts at zero, so an invalid entitlement, a missing cache or an unknown expiry
                // leads to `finish` below.
                var delayMs: Long? = 0L
                if (manager.isEntitlementValid()) {
                    val cached = EntitlementManager.cachedEntitlement
                    if (cached != null) {
                        if (cached.optBoolean("permanent", false)) {
                            delayMs = null
                        } else {
                            // On the same boot, remaining time is counted on the monotonic clock.
                            // For example, 900000 ms remaining verified 200000 ms ago gives
                            // 700000, and the loop sleeps the 300000 cap and then checks again.
                            // After a reboot it falls back to the wall-clock expiry.
                            val elapsed = SystemClock.elapsedRealtime() - cached.optLong("verifiedElapsedMs")
                            if (cached.optString("boot") == manager.bootId() && elapsed >= 0L) {
                                delayMs = (cached.optLong("remainingMs") - elapsed).coerceAtLeast(0L)
                            } else {
                                val expiresAt = cached.optLong("expiresAtEpochMs", 0L)
                                if (expiresAt > 0L) {
                                    delayMs = (expiresAt - System.currentTimeMillis()).coerceAtLeast(0L)
                                }
                            }
                        }
                    }
                }
                // A permanent entitlement stops the polling loop for good.
                if (delayMs == null) break
                if (delayMs <= 0L) { finish(); break }
                delay(delayMs.coerceAtMost(300_000L))
            }
        }
        // The first lambda reports whether any engine is playing. The second releases every
        // session before showing the message it is given.
        LifecycleRefreshObserver({ engines.any { it.isPlaying() } }, { message ->
            sessions.release()
            SupportUtils.showMessageScreen(this, message as String)
        }, this, this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        store = MultiviewStore(this)
        sources = MultiviewSources(applicationContext) { guide?.categoryFetcher?.getAllowedIds().orEmpty() }
        // Restore order: the bundle snapshot from a recreation, then the stored snapshot, then an
        // empty default.
        state = savedInstanceState?.getString("snapshot")?.let(store::decode) ?: store.load() ?: MultiviewSnapshot()
        // Only a fresh launch places the intent's channel, so a recreation keeps the restored
        // slots.
        if (savedInstanceState == null) seedFromIntent()
        // Any saved quality other than 480, 720 or 1080 falls back to 720.
        quality = savedInstanceState?.getInt("quality", 720)?.takeIf { it == 480 || it == 720 || it == 1080 } ?: 720
        muted = savedInstanceState?.getBoolean("muted", false) ?: false
        paused = savedInstanceState?.getBoolean("paused", false) ?: false
        zoomed = savedInstanceState?.getBoolean("zoomed", false) ?: false
        // A stored -1 or a slot beyond the current layout's capacity gives null, meaning audio
        // follows focus.
        pinnedAudio = savedInstanceState?.getInt("pinned", -1)?.takeIf { it in 0 until layout().capacity }

        root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        stage = MultiviewStage(this)
        root.addView(stage, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(root)
        if (!DisplayHelper.isTelevision(this)) {
            DisplayHelper.createActionBar(2, { back() }, this)
            DisplayHelper.disableTouchFocusRecursive(root)
        }

        val limiter = MultiviewDecoderLimiter()
        val codecs = MultiviewCodecFactory(applicationContext, limiter)
        val budget = MultiviewBudget.INSTANCE.totalBytes(Runtime.getRuntime().maxMemory())
        nextStart = SystemClock.uptimeMillis()
        // Factory for each slot's engine. Starts are staggered 250 ms apart and never delayed more
        // than 2 s. For example, three engines created at once when `nextStart` equals now get
        // offsets of 0, 250 and 500. Each engine gets the share of the memory budget computed for
        // nine tiles and the current quality.
        sessions = MultiviewSessions { slot, channel ->
            val now = SystemClock.uptimeMillis()
            val offset = (nextStart - now).coerceIn(0, 2000)
            nextStart = now + offset + 250
            MultiviewMediaEngine(
                applicationContext, slot, channel, sources.userAgent(channel.playlistId),
                MultiviewBudget.INSTANCE.bytesPerTile(budget, 9), codecs, offset,
                TilePlayerViewLookup(this), TileStatusSetter(this), EngineRemover(this)
            ).also {
                engines += it
                it.quality(quality)
            }
        }
        // A tile that gains focus becomes the focused slot only if it is currently shown. Clicking
        // an empty tile opens the guide for it; clicking a filled one opens the options menu.
        stage.tiles.forEach { tile ->
            tile.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus && tile.index in stage.cells) focus(tile.index)
            }
            tile.setOnClickListener {
                if (state.slots.getOrNull(tile.index) == null) openGuide(tile.index)
                else options()
            }
            tile.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                val direction = when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> TileDirection.LEFT
                    KeyEvent.KEYCODE_DPAD_RIGHT -> TileDirection.RIGHT
                    KeyEvent.KEYCODE_DPAD_UP -> TileDirection.UP
                    KeyEvent.KEYCODE_DPAD_DOWN -> TileDirection.DOWN
                    else -> return@setOnKeyListener false
                }
                // When zoomed, only one tile is shown, so directions step through the filled
                // composed slots in order, clamped at the ends. For example, with slots [0,2,5]
                // and focus on 2, RIGHT selects 5. If focus is not in the list, RIGHT selects the
                // first slot.
                if (zoomed) {
                    val composed = MultiviewComposition.cells(state).keys.filter { state.slots[it] != null }
                    val index = composed.indexOf(state.focused) + if (direction == TileDirection.RIGHT || direction == TileDirection.DOWN) 1 else -1
                    composed.getOrNull(index.coerceIn(0, composed.lastIndex.coerceAtLeast(0)))?.let {
                        focus(it)
                        applyLayout()
                    }
                } else stage.tiles[MultiviewNavigation.neighbour(state.focused, direction, stage.cells)].requestFocus()
                true
            }
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = back()
        })
        applyLayout()
    }

    /**
     * Puts the launched channel in a visible slot. It reuses the channel's slot if that slot is
     * shown, else takes the first empty shown slot, else the focused slot. A copy held in a hidden
     * slot trades places with the target. For example, with capacity 2, slots [A,B] and C in slot
     * 4, and focus on 1, the result is B in slot 4 and C in slot 1.
     */
    private fun seedFromIntent() {
        val playlist = getIntent().getLongExtra(EXTRA_PLAYLIST, 0)
        val stream = getIntent().getIntExtra(EXTRA_STREAM, -1)
        if (playlist <= 0 || stream < 0) return
        val source = MultiviewSourceId(playlist, stream)
        val slots = (0 until 9).map(state.slots::getOrNull).toMutableList()
        val existing = slots.indexOf(source)
        val empty = slots.take(layout().capacity).indexOf(null)
        val target = if (existing in 0 until layout().capacity) existing
            else if (empty >= 0) empty else state.focused.coerceIn(0, layout().capacity - 1)
        if (existing >= 0 && existing != target) slots[existing] = slots[target]
        slots[target] = source
        state = state.copy(focused = target, slots = slots)
    }

    /**
     * On a second call it only re-evaluates playback. The first call per resume cycle registers
     * the receiver, detaches every session's channel so each is rebuilt, and resolves all slots
     * again. `teardownActiveStreams` undoes the flag and the receiver.
     */
    private fun resumePlayback() {
        if (resumed) { updatePlayback(); return }
        resumed = true
        // Registers the receiver that pauses playback when audio becomes noisy.
        ContextCompat.registerReceiver(this, noisy, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), ContextCompat.RECEIVER_NOT_EXPORTED)
        state.slots.indices.forEach { channels[it] = null; sessions.source(it, null) }
        updatePlayback()
        refreshSources()
        stage.post { if (menu == null && guide?.isVisible != true) stage.tiles[state.focused].requestFocus() }
    }

    /**
     * Starts a lookup for every filled slot and detaches empty ones.
     */
    private fun refreshSources() {
        state.slots.forEachIndexed { slot, source -> if (source != null) resolve(slot, source) else { channels[slot] = null; sessions.source(slot, null) } }
    }

    /**
     * Cancels any earlier lookup for the slot before starting a new one. Cancellation is rethrown
     * so the coroutine ends. Any other failure becomes a null channel, shown as failed. A result
     * is applied only if no newer lookup, swap or removal has bumped the version and the slot
     * still holds the same source.
     */
    private fun resolve(slot: Int, source: MultiviewSourceId) {
        slotJobs[slot]?.cancel()
        val version = ++slotVersions[slot]
        slotJobs[slot] = lifecycleScope.launch {
            val channel = try { sources.resolve(source) } catch (t: CancellationException) { throw t } catch (_: Exception) { null }
            if (version != slotVersions[slot] || state.slots.getOrNull(slot) != source) return@launch
            channels[slot] = channel; sessions.source(slot, channel)
            if (channel == null) stage.tiles[slot].status(getString(R.string.playout_status_failed))
            captions()
        }
    }

    /**
     * The request object is built once and kept, so `abandonAudio` can release the same request.
     * Below API 26 it uses the listener-based call instead.
     */
    private fun requestAudio(): Boolean {
        if (audioGranted) return true
        val result = if (Build.VERSION.SDK_INT >= 26) {
            val request = audioRequest ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build()
            ).setOnAudioFocusChangeListener(focusListener).build().also { audioRequest = it }
            audioManager.requestAudioFocus(request)
        } else @Suppress("DEPRECATION") audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        audioGranted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        return audioGranted
    }

    private fun abandonAudio() {
        if (Build.VERSION.SDK_INT >= 26) audioRequest?.let(audioManager::abandonAudioFocusRequest)
        else @Suppress("DEPRECATION") audioManager.abandonAudioFocus(focusListener)
        audioGranted = false
    }

    private fun updatePlayback() {
        // Focus is requested only when sound is wanted. While muted, playback runs without focus.
        audioBlocked = resumed && !paused && !muted && !requestAudio()
        val running = resumed && !paused && !audioBlocked
        sessions.running(running)
        // When not running, the start schedule is reset, surfaces are cleared and shown tiles are
        // marked paused.
        if (!running) { nextStart = SystemClock.uptimeMillis(); clearSurfaces()
            stage.tiles.filter { it.index in stage.cells }.forEach { it.status(getString(R.string.multiview_status_paused)) } }
        updateAudio()
        // The blocked notice replaces the focused tile's paused status only when the stop came
        // from audio focus, not from the user.
        if (!paused && !running && resumed) notice(getString(R.string.multiview_audio_blocked))
    }

    /**
     * Muted or without focus, the focused or pinned slot is routed as silent.
     */
    private fun updateAudio() { sessions.audio(state.focused, muted || !audioGranted, pinnedAudio) }
    private fun clearSurfaces() { stage.tiles.forEach(MultiviewTile::clearSurface); engines.removeAll(ClearSurfacesAlwaysTrue) }

    /**
     * Handles three cases for a source that may already be in another slot. If the source sits
     * elsewhere while the target is hidden and empty, only focus moves to it. If it is shown
     * elsewhere, the two slots swap and keep their sessions. Otherwise it is written to the
     * target, and a hidden copy trades places with the target's old source, which is then resolved
     * again.
     */
    private fun assign(slot: Int, source: MultiviewSourceId) {
        if (zoomed) { zoomed = false; applyLayout() }
        val displaced = state.slots.indexOf(source)
        // Zoom was turned off above, so `stage.cells` reflects the normal layout from here on.
        if (displaced >= 0 && slot !in stage.cells && state.slots[slot] == null) {
            state = state.copy(focused = displaced); applyLayout(); closeMenus(); return
        }
        if (displaced >= 0 && displaced != slot && displaced in stage.cells) {
            swap(displaced, slot); closeMenus(); return
        }
        val assigned = state.slots.toMutableList()
        if (displaced >= 0 && displaced != slot) assigned[displaced] = assigned[slot]
        assigned[slot] = source
        state = state.copy(slots = assigned, focused = slot)
        applyLayout()
        // The target's session is detached before the new lookup, so no stale stream plays in its
        // place.
        channels[slot] = null; sessions.source(slot, null)
        if (displaced >= 0 && displaced != slot && displaced !in stage.cells) {
            slotJobs[displaced]?.cancel(); slotVersions[displaced]++; channels[displaced] = null; sessions.source(displaced, null)
            assigned[displaced]?.let { resolve(displaced, it) }
        }
        resolve(slot, source)
        store.save(state)
        closeMenus()
    }

    /**
     * Swaps the two slots' sources, channels, status text and sessions, moves a pinned audio slot
     * with its source, and sets focus to `newFocus`. Both versions are bumped so in-flight lookups
     * are dropped. Any slot left without a channel is then resolved again.
     */
    internal fun swap(from: Int, to: Int, newFocus: Int = to) {
        if (from == to) return
        val source = state.slots.toMutableList(); source.swap(from, to)
        state = state.copy(slots = source, focused = newFocus)
        channels.swap(from, to)
        val untitled = stage.tiles[from].message.text.toString()
        stage.tiles[from].status(stage.tiles[to].message.text.toString()); stage.tiles[to].status(untitled)
        slotJobs[from]?.cancel(); slotJobs[to]?.cancel(); slotVersions[from]++; slotVersions[to]++
        sessions.swap(from, to)
        pinnedAudio = pinnedAudio?.let { if (it == from) to else if (it == to) from else it }
        captions(); updateAudio(); store.save(state)
        if (channels[from] == null) source[from]?.let { resolve(from, it) }
        if (channels[to] == null) source[to]?.let { resolve(to, it) }
    }

    /** A shown tile that takes focus becomes the focused slot. */
    internal fun onTileFocusChanged(tile: MultiviewTile, view: View, hasFocus: Boolean) {
        if (hasFocus && tile.index in stage.cells) focus(tile.index)
    }

    /**
     * Changes only the focused slot, tint and audio routing. It does not save or relayout.
     */
    private fun focus(slot: Int) {
        state = state.copy(focused = slot)
        captions()
        updateAudio()
    }

    private fun notice(message: String) { stage.tiles[state.focused].status(message) }

    /**
     * Zoom shows only the focused slot at full size. Otherwise the composition decides which slots
     * are shown. Focus falls back to the first shown slot, and a pin on a hidden slot is cleared.
     * Engines rebind output only when the stage geometry changed, iterating a copy of the set.
     * Hidden tiles have their surfaces cleared.
     */
    internal fun applyLayout() {
        val cells = if (zoomed) mapOf(state.focused to TileBounds(0f, 0f, 1f, 1f)) else MultiviewComposition.cells(state)
        if (state.focused !in cells) state = state.copy(focused = cells.keys.first())
        if (pinnedAudio !in cells) pinnedAudio = null
        sessions.audio(state.focused, muted || !audioGranted, pinnedAudio)
        val changed = stage.geometry(cells, layout().overlay)
        if (changed) engines.toList().forEach { it.rebindOutput(cells.keys) }
        sessions.visible(cells.keys)
        stage.tiles.filter { it.index !in cells }.forEach(MultiviewTile::clearSurface)
        // Checked again after the session calls, so focus still points at a shown slot when
        // captions and audio are applied.
        if (state.focused !in cells) state = state.copy(focused = cells.keys.first())
        captions(); updateAudio(); store.save(state)
        // Focus is requested after layout, and only when no menu or guide is covering the stage.
        stage.post { if (menu == null && guide?.isVisible != true) stage.tiles[state.focused].requestFocus() }
    }

    private fun isTvDevice(): Boolean = ((getSystemService(UI_MODE_SERVICE) as? UiModeManager)?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION)
        || packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        || packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)

    /**
     * Each tile is labelled with its channel name, or a numbered placeholder for unresolved slots,
     * and the focused tile is tinted. Empty slots show a touch hint only when shown on a non-TV
     * device.
     */
    private fun captions() {
        val tv = isTvDevice()
        stage.tiles.forEach { tile ->
            val name = channels[tile.index]?.name ?: getString(R.string.multiview_tile_untitled, tile.index + 1)
            tile.contentDescription = name
            tile.tint(tile.index == state.focused)
            if (state.slots.getOrNull(tile.index) == null) tile.status(if (tv || tile.index !in stage.cells) null
                else "+ Tap to add channel")
        }
    }

    /**
     * Back unwinds in this order: the guide, then one menu page (closing the menu at the root
     * page), then zoom, then the screen itself.
     */
    private fun back() {
        guide?.takeIf { it.isVisible }?.let { it.handleBack(); return }
        if (menu != null) { if (pages.size > 1) { pages.removeAt(pages.lastIndex); renderPage() } else closeMenus(); return }
        if (zoomed) { zoomed = false; applyLayout(); return }
        finish()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Before the gate passes, keys get default handling.
        if (!parentalReady) return super.dispatchKeyEvent(event)
        if (event.keyCode == KeyEvent.KEYCODE_BACK || event.keyCode == KeyEvent.KEYCODE_ESCAPE) {
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) backArmed = true
            if (event.action == KeyEvent.ACTION_UP && backArmed) { backArmed = false; back() }
            return true
        }
        // A centre down that was not armed is swallowed, as is a later up. Repeats after an armed
        // down pass through.
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (event.repeatCount == 0) centreArmed = true
                if (!centreArmed) return true
            } else if (event.action == KeyEvent.ACTION_UP) { if (!centreArmed) return true; centreArmed = false }
        }
        val guideVisible = guide?.isVisible == true
        if (!guideVisible && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) when {
            event.keyCode == KeyEvent.KEYCODE_MENU && menu == null -> { layouts(); return true }
            event.keyCode == KeyEvent.KEYCODE_MENU -> { closeMenus(); return true }
            // While blocked, this sets `paused` to false whatever its value was, so the press asks
            // for audio focus again rather than pausing.
            event.keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> { paused = !audioBlocked && !paused; updatePlayback(); return true }
            // In overlay layouts slot 0 is the main picture. The focused slot, or slot 1 when slot
            // 0 is focused, trades places with it, and focus stays on slot 0.
            event.keyCode == KeyEvent.KEYCODE_PROG_YELLOW && layout().overlay && !zoomed -> {
                val picture = if (state.focused == 0) 1 else state.focused
                swap(0, picture, 0); return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * An unknown stored layout name falls back to side-by-side.
     */
    private fun layout(): MultiviewLayout = try { MultiviewLayout.valueOf(state.layout) } catch (_: Throwable) { MultiviewLayout.SIDE_BY_SIDE }
    /**
     * Picking a layout clamps focus into the new capacity and clears enlargement and custom order.
     * The page opens a new menu or stacks onto the open one.
     */
    private fun layouts() = Page(getString(R.string.multiview_menu_layout), MultiviewLayout.entries.map { item -> Row(item.name, layoutName(item)) {
        zoomed = false; state = state.copy(layout = item.name, focused = min(state.focused, item.capacity - 1), enlarged = null, order = emptyList()); applyLayout(); closeMenus()
    } }).also { if (menu == null) open(it) else push(it) }

    private fun layoutName(item: MultiviewLayout) = getString(when (item) {
        MultiviewLayout.AUTOMATIC -> R.string.multiview_layout_auto
        MultiviewLayout.SINGLE -> R.string.multiview_layout_single
        MultiviewLayout.SIDE_BY_SIDE -> R.string.multiview_layout_side_by_side
        MultiviewLayout.STACKED -> R.string.multiview_layout_stacked
        MultiviewLayout.THREE -> R.string.multiview_layout_three
        MultiviewLayout.GRID_FOUR -> R.string.multiview_layout_grid_four
        MultiviewLayout.GRID_SIX -> R.string.multiview_layout_grid_six
        MultiviewLayout.GRID_NINE -> R.string.multiview_layout_grid_nine
        MultiviewLayout.FEATURED_SIX -> R.string.multiview_layout_featured_six
        MultiviewLayout.OVERLAY_TWO -> R.string.multiview_layout_overlay_two
        MultiviewLayout.OVERLAY_THREE -> R.string.multiview_layout_overlay_three
        MultiviewLayout.OVERLAY_FOUR -> R.string.multiview_layout_overlay_four
    })

    /**
     * Labels are chosen when the menu opens, for example Restore when the focused slot is the
     * enlarged one.
     */
    private fun options() {
        val enlargeState = state.enlarged
        val focused = state.focused
        open(Page(getString(R.string.multiview_menu_options), listOf(
            row("change", R.string.multiview_menu_change) { openGuide(state.focused) },
            row("add", R.string.multiview_menu_add) { addScreen() },
            row("layout", R.string.multiview_menu_layout) { layouts() },
            row("enlarge", if (enlargeState == focused) R.string.multiview_menu_restore
                else R.string.multiview_menu_enlarge) { enlarge() },
            row("zoom", if (zoomed) R.string.multiview_menu_unzoom else R.string.multiview_menu_zoom) {
                zoomed = !zoomed; applyLayout(); closeMenus()
            },
            row("move", R.string.multiview_menu_move) {
                val from = state.focused
                // Lists only the shown slots as targets. The move swaps them and leaves focus on
                // the target.
                push(Page(getString(R.string.multiview_menu_move), MultiviewComposition.cells(state).keys.map { target ->
                    val label = channels[target]?.name ?: getString(R.string.multiview_tile_untitled, target + 1)
                    Row("slot:$target", label) { swap(from, target); closeMenus() }
                }))
            },
            row("follow", R.string.multiview_menu_follow) { pinnedAudio = null; updateAudio(); captions(); closeMenus() },
            row("pin", R.string.multiview_menu_pin) { pinnedAudio = state.focused; updateAudio(); captions(); closeMenus() },
            row("mute", if (muted) R.string.multiview_menu_unmute else R.string.multiview_menu_mute) {
                // Muting also gives up audio focus. `updatePlayback` then runs without requesting
                // focus.
                muted = !muted; updateAudio(); if (muted) abandonAudio(); updatePlayback(); captions(); closeMenus()
            },
            row("pause", if (paused || audioBlocked) R.string.multiview_menu_play else R.string.multiview_menu_pause) {
                paused = !audioBlocked && !paused; updatePlayback(); closeMenus()
            },
            row("quality", R.string.multiview_menu_quality) {
                push(Page(getString(R.string.multiview_menu_quality), listOf(480, 720, 1080).map { value ->
                    Row("quality:$value", getString(R.string.multiview_quality_value, value)) {
                        // Applies the quality to existing engines. New engines take it from the
                        // factory.
                        quality = value; engines.forEach { it.quality(value) }; closeMenus()
                    }
                }))
            },
            row("corner", R.string.multiview_menu_corner) {
                push(Page(getString(R.string.multiview_menu_corner), OverlayCorner.entries.map {
                    Row(it.name, cornerName(it)) { state = state.copy(corner = it.name); applyLayout(); closeMenus() }
                }))
            },
            row("size", R.string.multiview_menu_size) {
                push(Page(getString(R.string.multiview_menu_size), OverlaySize.entries.map {
                    Row(it.name, sizeName(it)) { state = state.copy(size = it.name); applyLayout(); closeMenus() }
                }))
            },
            row("saved", R.string.multiview_menu_saved) { saved() },
            row("retry", R.string.multiview_menu_retry) { sessions.retry(state.focused); closeMenus() },
            row("remove", R.string.multiview_menu_remove) { remove() },
            row("close", R.string.multiview_menu_close) { closeMenus() },
            row("exit", R.string.multiview_menu_exit) { finish() }
        )))
    }
    private fun row(key: String, title: Int, action: () -> Unit) = Row(key, getString(title), action)
    private fun cornerName(corner: OverlayCorner) = getString(when (corner) { OverlayCorner.TOP_LEFT -> R.string.multiview_corner_top_left; OverlayCorner.TOP_RIGHT -> R.string.multiview_corner_top_right; OverlayCorner.BOTTOM_LEFT -> R.string.multiview_corner_bottom_left; OverlayCorner.BOTTOM_RIGHT -> R.string.multiview_corner_bottom_right })
    private fun sizeName(size: OverlaySize) = getString(when (size) { OverlaySize.SMALL -> R.string.multiview_size_small; OverlaySize.MEDIUM -> R.string.multiview_size_medium; OverlaySize.LARGE -> R.string.multiview_size_large })

    /**
     * Fills the first empty slot of all nine. If that slot lies beyond the current layout, the
     * layout switches to automatic and zoom ends so the new tile can be shown. With all nine
     * filled it only shows a notice.
     */
    private fun addScreen() {
        val available = state.slots.indexOf(null)
        if (available < 0) { notice(getString(R.string.multiview_capacity_full)); closeMenus(); return }
        if (available >= layout().capacity) { state = state.copy(layout = MultiviewLayout.AUTOMATIC.name); zoomed = false; applyLayout() }
        openGuide(available)
    }

    /**
     * Empties the focused slot and invalidates its pending lookup. It ends enlargement if that
     * slot was enlarged, detaches the session and clears the surface. Focus is left to
     * `applyLayout` to correct.
     */
    private fun remove() {
        val focused = state.focused
        slotJobs[focused]?.cancel()
        slotVersions[focused]++
        val remaining = state.slots.toMutableList()
        remaining[focused] = null
        state = state.copy(slots = remaining)
        if (state.enlarged == focused) state = state.copy(enlarged = null, order = emptyList())
        channels[focused] = null
        sessions.source(focused, null)
        stage.tiles[focused].clearSurface()
        applyLayout()
        store.save(state)
        closeMenus()
    }

    /**
     * Offers three numbered save and load pairs. Loading an empty slot pushes a page whose only
     * row goes back.
     */
    private fun saved() = Page(getString(R.string.multiview_menu_saved), (1..3).flatMap { number ->
        listOf(
            Row("save:$number", getString(R.string.multiview_save_slot, number)) { store.save(state, number); closeMenus() },
            Row("load:$number", getString(R.string.multiview_load_slot, number)) {
                val loaded = store.load(number)
                if (loaded == null) push(Page(getString(R.string.multiview_menu_saved),
                    listOf(Row("empty", getString(R.string.multiview_slot_empty)) { back() })))
                else {
                    // Playback is stopped and every channel is detached before the loaded snapshot
                    // replaces `state`, so no session keeps a stream from the old arrangement.
                    sessions.running(false)
                    clearSurfaces()
                    state = loaded; zoomed = false; pinnedAudio = null; channels.indices.forEach { channels[it] = null; sessions.source(it, null) }
                    refreshSources(); applyLayout(); updatePlayback(); closeMenus()
                }
            }
        )
    }).let(::push)

    /**
     * Needs at least two filled slots. Pressing again on the enlarged slot restores the layout.
     * Otherwise the focused slot is moved to the front of the order. For example, filled slots
     * [0,2,3] with focus on 3 give [3,2,0]. When already enlarged in automatic layout, the current
     * composition order is reused. The layout always ends as automatic.
     */
    private fun enlarge() {
        val active = state.slots.count { it != null }
        if (active < 2) { closeMenus(); return }
        zoomed = false
        state = if (state.enlarged == state.focused) state.copy(enlarged = null, order = emptyList()) else {
            val slots = if (layout() == MultiviewLayout.AUTOMATIC && state.enlarged != null)
                MultiviewComposition.cells(state).keys.toMutableList()
            else state.slots.indices.filter { state.slots[it] != null }.toMutableList()
            val index = slots.indexOf(state.focused)
            if (index < 0) { closeMenus(); return }
            val original = slots[0]; slots[0] = state.focused; slots[index] = original
            state.copy(enlarged = state.focused, order = slots)
        }
        state = state.copy(layout = MultiviewLayout.AUTOMATIC.name)
        applyLayout()
        closeMenus()
    }

    /**
     * The guide is created once and then reused. Its selection assigns the chosen channel to
     * `guideTarget`, and opening multiview from it does the same. The stage stops taking focus
     * while the guide is up. The guide is anchored on this slot's channel, else the focused one,
     * else any resolved one.
     */
    private fun openGuide(slot: Int) {
        closeMenus()
        guideTarget = slot
        if (guide == null) {
            guide = FullscreenGuideOverlay(this, null).apply {
                isVisible = false
                root.addView(this, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                onChannelSelected = { channel ->
                    val target = guideTarget
                    closeGuide()
                    assign(target, MultiviewSourceId(channel.playlistId, channel.streamId))
                }
                onOpenMultiview = onChannelSelected
                onDismiss = { closeGuide() }
                initialize(this@MultiviewActivity)
            }
        }
        stage.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        val anchor = channels[slot] ?: channels[state.focused] ?: channels.firstOrNull { it != null }
        guide?.bindPlaybackAnchor(anchor?.playlistId, anchor?.streamId)
    }

    /**
     * Restores stage focus that `openGuide` blocked.
     */
    private fun closeGuide() {
        guide?.resetOverlay()
        stage.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        stage.tiles[state.focused].requestFocus()
    }

    private fun push(page: Page) { pages += page; renderPage() }
    /**
     * Starts a fresh page stack. The sheet is built only on the first open and then reused. On TV
     * it is 430 dp wide; elsewhere it is capped at the screen width minus 32 dp, and never less
     * than 1 px. Clicking the dimmed area outside the panel closes the menu.
     */
    private fun open(page: Page) {
        pages.clear()
        val tv = DisplayHelper.isTelevision(this)
        if (menu == null) {
            stage.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            val sheet = FrameLayout(this).apply {
                setBackgroundColor(0x7005070A)
                isClickable = true
                isFocusable = true
                isFocusableInTouchMode = tv
                descendantFocusability = FrameLayout.FOCUS_AFTER_DESCENDANTS
            }
            val scroll = ScrollView(this).apply { isVerticalScrollBarEnabled = false; overScrollMode = View.OVER_SCROLL_NEVER; isFillViewport = true }
            val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xF00D111A.toInt()); setPadding(dp(12), dp(18), dp(12), dp(18)); isClickable = true }
            if (!tv) DisplayHelper.applyInsetPadding(true, true, body)
            scroll.addView(body, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            val maxWidth = DisplayHelper.dpToPx(this, 430)
            val screenWidth = (DisplayHelper.getScreenWidth(this) - DisplayHelper.dpToPx(this, 32)).coerceAtLeast(1)
            sheet.addView(scroll, FrameLayout.LayoutParams(if (tv) maxWidth else min(maxWidth, screenWidth), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END))
            sheet.setOnClickListener { closeMenus() }
            root.addView(sheet, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); menu = sheet; menuBody = body; menuScroll = scroll; sheet.requestFocus()
        }
        push(page)
    }

    /**
     * Rebuilds the panel for the top page. Left and right point each row at itself, so horizontal
     * keys cannot leave the menu. The row whose key matches `page.focus` is focused after layout,
     * or the first row if none matches.
     */
    private fun renderPage() {
        val page = pages.lastOrNull() ?: return
        val body = menuBody ?: return
        val tv = isTvDevice()
        body.removeAllViews()
        body.addView(text(page.title, 20f).apply { setPadding(dp(12), 0, dp(12), dp(18)) })
        val rowViews = page.rows.map { item ->
            text(item.title, 15f).apply {
                id = View.generateViewId()
                isFocusable = true; isFocusableInTouchMode = tv; isClickable = true
                setPadding(dp(14), dp(12), dp(14), dp(12)); minHeight = dp(48)
                setBackgroundResource(R.drawable.menu_row_background)
                nextFocusLeftId = id
                nextFocusRightId = id
                setOnClickListener { item.action() }
                onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) { page.focus = item.key; centreRow(this) }
                }
                body.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
        }
        body.addView(text(getString(R.string.multiview_hint), 12f).apply { setPadding(dp(12), dp(18), dp(12), 0) })
        if (rowViews.isNotEmpty()) rowViews.forEachIndexed { index, row ->
            row.isFocusable = true; row.isFocusableInTouchMode = tv
            // Vertical navigation wraps around inside the menu.
            row.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                val target = when (keyCode) {
                    // Up from the first row goes to the last, and down from the last goes to the
                    // first.
                    KeyEvent.KEYCODE_DPAD_UP -> if (index == 0) rowViews.lastIndex else index - 1
                    KeyEvent.KEYCODE_DPAD_DOWN -> if (index == rowViews.lastIndex) 0 else index + 1
                    else -> return@setOnKeyListener false
                }
                rowViews[target].requestFocus()
            }
        }
        val index = page.rows.indexOfFirst { it.key == page.focus }.takeIf { it >= 0 } ?: 0
        rowViews.getOrNull(index)?.post { rowViews[index].requestFocus() }
    }

    /**
     * Removes the sheet, clears the page stack and returns focus to the focused tile.
     */
    internal fun closeMenus() {
        menu?.let(root::removeView)
        menu = null; menuBody = null; menuScroll = null; pages.clear()
        stage.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        stage.tiles[state.focused].requestFocus()
    }

    private fun text(value: String, size: Float) = TextView(this).apply { text = value; textSize = size; setTextColor(Color.WHITE) }
    /**
     * Scrolls so the row's centre sits mid-panel, clamped to the scroll range. For example, with
     * the row centre at 900, a panel 600 high and a body 1400 high, the target is 600, within 0 to
     * 800.
     */
    private fun centreRow(view: View) {
        val body = menuBody ?: return
        val scroll = menuScroll ?: return
        val rect = Rect()
        view.getDrawingRect(rect)
        body.offsetDescendantRectToMyCoords(view, rect)
        scroll.smoothScrollTo(0, (rect.centerY() - scroll.height / 2).coerceIn(0, (body.height - scroll.height).coerceAtLeast(0)))
    }
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * Re-lays out the stage and recomputes the menu width with the same rule `open` uses.
     */
    override fun onConfigurationChanged(newConfig: Configuration) { super.onConfigurationChanged(newConfig); if (::stage.isInitialized) stage.requestLayout(); if (DisplayHelper.isNotTelevision(this)) DisplayHelper.setupEdgeToEdge(this); menuScroll?.let { scroll -> scroll.layoutParams = (scroll.layoutParams as FrameLayout.LayoutParams).apply { width = DisplayHelper.dpToPx(this@MultiviewActivity, 430).let { target -> if (DisplayHelper.isTelevision(this@MultiviewActivity)) target else min(target, (DisplayHelper.getScreenWidth(this@MultiviewActivity) - DisplayHelper.dpToPx(this@MultiviewActivity, 32)).coerceAtLeast(1)) } } } }
    /**
     * Critical memory pressure pauses everything. Low pressure with more than two tiles drops to
     * side-by-side with focus on slot 0.
     */
    @Suppress("DEPRECATION")
    override fun onTrimMemory(level: Int) { super.onTrimMemory(level); if (!resumed) return; if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) { paused = true; updatePlayback(); notice(getString(R.string.multiview_memory_recovery)) } else if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW && layout().capacity > 2) {
        zoomed = false
        state = state.copy(layout = MultiviewLayout.SIDE_BY_SIDE.name, focused = 0); applyLayout(); notice(getString(R.string.multiview_memory_recovery))
    } }
    /**
     * The snapshot is written as JSON and read back through `store.decode` in `initialiseContent`.
     * A null pin is stored as -1.
     */
    override fun onSaveInstanceState(outState: Bundle) { if (!parentalReady) { super.onSaveInstanceState(outState); return }; outState.putString("snapshot", Gson().toJson(state)); outState.putInt("quality", quality); outState.putBoolean("muted", muted); outState.putBoolean("paused", paused); outState.putBoolean("zoomed", zoomed); outState.putInt("pinned", pinnedAudio ?: -1); super.onSaveInstanceState(outState) }
    override fun onResume() { if (!parentalReady) { super.onResume(); return }; super.onResume(); resumePlayback() }
    /**
     * In multi-window mode playback keeps running while paused and only the state is saved.
     * Otherwise streams are torn down.
     */
    override fun onPause() {
        if (!parentalReady) { super.onPause(); return }
        if (Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode && !isFinishing) store.save(state)
        else teardownActiveStreams()
        super.onPause()
    }
    /**
     * Tears down only if `onPause` did not already, then cancels every pending lookup.
     */
    override fun onStop() { if (!parentalReady) { super.onStop(); return }
        if (resumed) teardownActiveStreams()
        slotJobs.forEach { it?.cancel() }; super.onStop()
    }
    /**
     * Resets the resumed flag and key arming, stops sessions, gives up audio focus and saves the
     * state. Errors from unregistering the receiver are ignored.
     */
    private fun teardownActiveStreams() { resumed = false; centreArmed = false; backArmed = false; sessions.running(false); nextStart = SystemClock.uptimeMillis(); clearSurfaces(); abandonAudio(); try { unregisterReceiver(noisy) } catch (_: Throwable) {}; store.save(state) }
    override fun onDestroy() { if (!parentalReady) { super.onDestroy(); return }; sessions.release(); engines.clear(); super.onDestroy() }

    /**
     * Swap helpers used to keep slot sources and channels aligned.
     */
    private fun MutableList<MultiviewSourceId?>.swap(left: Int, right: Int) { val value = this[left]; this[left] = this[right]; this[right] = value }
    private fun Array<Channel?>.swap(left: Int, right: Int) { val value = this[left]; this[left] = this[right]; this[right] = value }
}
