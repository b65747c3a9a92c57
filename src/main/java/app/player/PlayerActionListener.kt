/*
 * Routes taps on the player's control buttons to PlayerActivity, with the integer action choosing
 * the branch. Most branches just call an activity method. A few build their own flow: a
 * live-rewind dialog driven by PlaybackState.drmSessionHolder, Picture-in-Picture entry that
 * either hands off to a return intent or enters PiP in place, a video quality list built from the
 * current tracks, and an audio delay dialog whose result is written to the channel store when it
 * closes. Picks in the catch-up guide go to applyToPlayer, which either tunes the channel live or
 * resolves an archive stream in a coroutine before playing it.
 */
package app.player

import android.app.Dialog
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import app.compat.StreamHelper
import app.epg2.EpgGuideDialog
import app.epg2.EpgChannelUtils.showCloseDialog
import app.ui.AppearanceHelper
import app.ui.DialogHelper
import java.lang.ref.WeakReference
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.ChannelKeyResolver
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.util.DisplayHelper
import tv.mitalin.iptv.util.PlaybackState
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.player.PlayerActivity
import tv.mitalin.iptv.ui.player.SharedPlayerActivity
import tv.mitalin.iptv.ui.search.SearchActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/**
 * Click listener for the player's control actions; [action] selects which one runs.
 */
class PlayerActionListener(
    val activity: PlayerActivity,
    val action: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        val self = activity
        when (action) {
            0 -> { // Rewind button: short local rewind options when a live window is available.
                // Rewind needs a live-window state that is enabled and seekable, and a current
                // media item that the player reports as seekable. A missing player exits silently;
                // any other failed check is explained in a close dialog.
                val state = PlaybackState.drmSessionHolder
                val p = self.player ?: return
                if (state == null || !state.enabled || !state.seekable || !p.isCurrentMediaItemSeekable) {
                    showCloseDialog(self, "This feed has no local rewind window yet. Let the channel play, or use provider catch-up history.")
                    return
                }

                // Clamp the displayed rewind to the maximum selected in Settings.
                val selectedMax = self.settings.getLiveRewindSeconds()

                // Seconds available behind the live edge are the position minus the state's delay,
                // floored at 0, in whole seconds, then capped at the Settings maximum. For
                // example, position 95000 ms with delay 5000 ms gives 90 s, which a 60 s maximum
                // caps to 60.
                val availableSeconds = (((p.currentPosition - state.getDelayMs()).coerceAtLeast(0L)) / 1000L)
                    .coerceAtMost(selectedMax.toLong())
                // The steps are filtered only by the Settings maximum, not by availableSeconds.
                // With a 30 s maximum the list is [10, 30], so the appended "Go live" row sits at
                // index 2.
                val options = listOf(10, 30, 60).filter { it <= self.settings.getLiveRewindSeconds() }

                PlayerActivity.showOptionsDialog(
                    self,
                    "Recent rewind \u2022 ${availableSeconds}s available",
                    options.map { LiveTrackOption("Back $it seconds", null) } + LiveTrackOption("Go live", null),
                    onSelected = { index ->
                        if (index in options.indices) {
                            val seconds = options[index]
                            // A step longer than the played position floors at 0; for example,
                            // position 20000 ms with the 30 s step gives 0.
                            val target = (p.currentPosition - seconds * 1000L).coerceAtLeast(0L)
                            // A positive duration caps the target; a duration that is not above 0
                            // leaves the target unchanged.
                            val safeTarget = minOf(target, p.duration.takeIf { it > 0L } ?: target)
                            // The seek target is the clamped target, the chosen step back from the
                            // current position.
                            p.seekTo(safeTarget)
                        } else {
                            // Any index past the step list, which is the "Go live" row, seeks to
                            // the current position minus the state's delay.
                            p.seekTo(p.currentPosition - state.getDelayMs())
                        }
                        self.schedulePlayerControlsHide()
                    }
                )
            }
            1 -> { // Sleep timer
                self.showSleepTimerPicker()
            }
            2 -> { // Add to Favourites
                self.addToFavourites()
            }
            3 -> { // Settings Hub
                // Sets userLeavingIntentionally before Settings opens, as the search branch also
                // does.
                self.userLeavingIntentionally = true
                self.startActivity(Intent(self, SettingsHubActivity::class.java))
            }
            4 -> { // Picture-in-Picture for normal/TV player screens.
                // PiP first needs the system feature and then a valid entitlement. Either failure
                // stops here, with a toast or the premium upsell.
                if (!self.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                    Toast.makeText(self, "Picture-in-Picture is not supported on this device.", Toast.LENGTH_SHORT).show()
                    return
                }

                if (!EntitlementManager(self).isEntitlementValid()) {
                    DialogHelper.showPremiumUpsell(self, "Picture-in-Picture")
                    return
                }

                val uiModeManager = self.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                // The screen counts as TV if the UI mode is television or the device declares
                // leanback or television. The rewind and fast-forward branches repeat this same
                // test.
                val isTelevisionLayout = (uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) ||
                    self.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                    self.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)

                // Only a SharedPlayerActivity on a TV layout takes the hand-off path. It launches
                // the return intent with the immediate-PiP extra, then finishes with no transition
                // animation.
                val directPlayerPipAvailable = isTelevisionLayout && self is SharedPlayerActivity
                if (directPlayerPipAvailable) {
                    PipSession.setCurrentActivity(self)
                    // The home activity is found through the context of the previous player view.
                    // If that reference is gone or the context is another activity, no flags are
                    // set and the hand-off still goes ahead.
                    val homeActivity = PlaybackState.previousViewRef?.get()?.playerView?.context as? TvHomeActivity
                    if (homeActivity != null) {
                        homeActivity.awaitingPipReturn = true
                        homeActivity.launchedTvPip = true
                    }
                    val returnIntent = self.buildReturnIntent(self)
                    returnIntent.putExtra("extra_enter_tv_pip_immediately", true)
                    self.startActivity(returnIntent)
                    self.overridePendingTransition(0, 0)
                    self.finish()
                } else {
                    // On non-TV screens with a non-blank content id, a relaunch intent is prepared
                    // before PiP is tried. It is parked in StreamHelper together with a weak
                    // reference to this activity.
                    if (!isTelevisionLayout) {
                        self.contentId?.takeIf { it.isNotBlank() }?.let {
                            // The copy keeps every extra of the launching intent and sets the
                            // content id again.
                            val relaunch = Intent(self.intent)
                                .putExtra("extra_content_id", self.contentId)
                            val expanded = Intent(relaunch)
                            // Copy the stream metadata into the addon player's extras.
                            for ((target, source) in listOf(
                                "extra_addon_player_content_id" to "extra_content_id",
                                "extra_addon_player_channel_name" to "extra_channel_name",
                                "extra_addon_player_addon_id" to "extra_addon_id",
                                "extra_addon_player_addon_type" to "extra_addon_type",
                                "extra_addon_player_poster_url" to "extra_content_poster_url",
                                "extra_addon_player_background_url" to "extra_content_background_url",
                                "extra_addon_player_rating" to "extra_content_rating",
                                "extra_addon_player_meta" to "extra_content_meta",
                                "extra_addon_player_cast" to "extra_content_cast",
                                "extra_addon_player_director" to "extra_content_director",
                                "extra_addon_player_synopsis" to "extra_content_synopsis"
                            )) {
                                // Each addon-player key receives the string extra stored under its
                                // source key, or null when that source is absent.
                                expanded.putExtra(target, relaunch.getStringExtra(source))
                            }
                            // The season falls back from extra_addon_season to
                            // extra_episode_season, then to -1 when neither is present. The
                            // episode below follows the same chain with its own keys.
                            expanded.putExtra(
                                "extra_addon_player_season",
                                relaunch.getIntExtra("extra_addon_season", relaunch.getIntExtra("extra_episode_season", -1))
                            )
                            expanded.putExtra(
                                "extra_addon_player_episode",
                                relaunch.getIntExtra("extra_addon_episode", relaunch.getIntExtra("extra_episode_num", -1))
                            )
                            val resolved = StreamHelper.resolveAddonIntent(self, expanded)
                            StreamHelper.pendingActivity = WeakReference(self)
                            StreamHelper.pendingIntent = resolved
                        }
                    }

                    // The UI is hidden and, on TV, the player layout is switched before the PiP
                    // attempt. Both steps are undone below if entry fails.
                    PipSession.setCurrentActivity(self)
                    self.setUiHidden(true)
                    if (isTelevisionLayout) {
                        self.switchPlayerLayout(true)
                    }

                    val pipStarted = self.tryEnterPictureInPicture()
                    if (pipStarted) {
                        PipSession.onTvActivityStarted(self)
                    } else {
                        // On failure the PiP request timestamp is reset to 0. The parked relaunch
                        // is dropped only while it still belongs to this activity, so one parked
                        // by another activity is kept.
                        PipSession.pipRequestedAt = 0L
                        if (!isTelevisionLayout) {
                            if (StreamHelper.pendingActivity?.get() == self) {
                                StreamHelper.pendingActivity = null
                                StreamHelper.pendingIntent = null
                            }
                        } else {
                            self.switchPlayerLayout(false)
                        }
                        self.setUiHidden(false)
                    }
                }
            }
            5 -> { // Open multi-view
                self.openMultiview(null)
            }
            6 -> { // Source picker for the current channel
                if (!self.isLive && !self.isTimeshift) {
                    Toast.makeText(self, R.string.source_picker_requires_live, Toast.LENGTH_SHORT).show()
                    return
                }
                // If the controls are showing, local playback is restored before the picker opens.
                if (self.controllerShown) self.restoreLocalPlayback()
                // Channel identifiers are read now, before the coroutine runs, so the picker opens
                // for the channel that was current at the tap.
                val channelName = self.channelName
                val playlistId = self.playlistId
                val streamId = self.streamId
                val tvgId = PlaybackState.currentChannel?.tvgId
                self.lifecycleScope.launch {
                    // Only a pick changes playback; cancel and left navigation do nothing.
                    StreamSourcePickerDialog(
                        context  = self,
                        onPick   = { picked ->
                            self.applyPickedChannel(picked)
                        },
                        onCancel = { },
                        onLeft   = { }
                    ).show(
                        channelName,
                        playlistId,
                        streamId,
                        tvgId
                    )
                }
            }
            7 -> {
                self.showGuideOverlay()
            }
            8 -> { // Catch-up/provider archive history dialog
                if (!self.isLive && !self.isTimeshift) {
                    showCloseDialog(self, "Catch-up history is available for live TV sources.")
                    return
                }
                // castController holds the open guide dialog. Any earlier one is dismissed, the
                // guide's close callback clears the field, and the new dialog is stored right
                // after show.
                self.castController?.dismissDialog()
                self.playerView.hideController()
                val guideDialog = EpgGuideDialog(
                    self,
                    { self.castController = null },
                    { channel: Channel, programme: EpgTimelineProgramme?, _: Any? -> applyToPlayer(self, channel, programme) }
                )
                guideDialog.show(self.streamId, self.playlistId)
                self.castController = guideDialog
            }
            9 -> { // Layout Switcher
                self.showPlayerLayout()
            }
            10 -> { // Open Search
                self.userLeavingIntentionally = true
                val intent = SearchActivity.search(self)
                self.searchLauncher.launch(intent)
            }
            11 -> { // Video quality picker
                // Without a player the tap does nothing; when there are no video groups, a toast
                // says so.
                val t = self.player?.currentTracks ?: return
                val videoGroups = t.groups.filter { it.type == C.TRACK_TYPE_VIDEO }
                if (videoGroups.isEmpty()) { Toast.makeText(self, R.string.no_video_tracks, Toast.LENGTH_SHORT).show(); return }
                // Each group is labelled from its first track format. Resolution shows as width x
                // height when both are positive, otherwise as the auto quality string. Codec
                // (upper case) and rounded frame rate are joined by a bullet, so 29.97 fps shows
                // as "30 FPS"; when neither is known the detail is null.
                val labels = videoGroups.map { g ->
                    val f = g.getTrackFormat(0)
                    val res = if (f.width > 0 && f.height > 0) "${f.width}x${f.height}" else null
                    val fps = f.frameRate.takeIf { it > 0f }?.let { "${Math.round(it)} FPS" }
                    val codec = f.codecs?.takeIf { it.isNotBlank() }?.uppercase(Locale.ROOT)
                    val meta = listOfNotNull(codec, fps).joinToString(" \u2022 ").takeIf { it.isNotBlank() }
                    LiveTrackOption(res ?: self.getString(R.string.quality_auto), meta)
                }
                val defaultLabel = self.getString(R.string.quality_auto)
                // The dialog title is the auto quality string, and an index outside the labels
                // selects nothing.
                PlayerActivity.showOptionsDialog(
                    self,
                    defaultLabel,
                    labels,
                    onSelected = { index -> labels.getOrNull(index)?.let { pick -> self.selectVideoQuality(pick) } }
                )
            }
            12 -> { // Audio track picker
                self.showAudioTrackPicker()
            }
            13 -> { // Audio delay for the current channel.
                // Audio delay applies only to live streams. The store key combines playlist id and
                // stream id.
                if (!self.isLive) return
                val key = "${self.playlistId}-${self.streamId}"
                // The refs let the button, checkbox, reset and dismiss lambdas read and change the
                // same flag and offset.
                val changed = Ref.BooleanRef()
                // The flag starts true only when this channel already has a stored offset. It also
                // sets the checkbox's initial state.
                changed.element = self.liveChannelStore.getChannelAudioOffset(key) != null
                val offset = Ref.IntRef()
                // The shown offset starts from the store's audio offset for this key.
                offset.element = self.liveChannelStore.getAudioOffset(key)
                val isTv = !DisplayHelper.isNotTelevision(self)
                val dialog = Dialog(self, android.R.style.Theme_Translucent_NoTitleBar)
                // A tap on the full-screen overlay dismisses the dialog. The card is clickable, so
                // taps on it stop there.
                val overlay = FrameLayout(self).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    setOnClickListener { dialog.dismiss() }
                }
                val card = LinearLayout(self).apply {
                    orientation = LinearLayout.VERTICAL
                    isClickable = true
                    setBackgroundResource(R.drawable.popup_bg)
                    setPadding(self.dpToPx(10), self.dpToPx(18), self.dpToPx(10), self.dpToPx(14))
                }
                self.addHeaderRow(card, self.getString(R.string.audio_delay)) { dialog.dismiss() }

                val valueLabel = TextView(self).apply {
                    text = PlayerActivity.formatDelay(offset.element)
                    val tvAccent = AppearanceHelper.resolveThemeColor(self, R.attr.themeAccent, 0xFF00E5FF.toInt())
                    setTextColor(tvAccent)
                    textSize = 34f
                    typeface = Typeface.DEFAULT_BOLD
                    gravity = Gravity.CENTER
                    setPadding(self.dpToPx(16), self.dpToPx(4), self.dpToPx(16), self.dpToPx(12))
                }
                card.addView(valueLabel)

                val buttonRow = LinearLayout(self).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER
                    setPadding(self.dpToPx(16), self.dpToPx(2), self.dpToPx(16), self.dpToPx(8))
                }
                // Both buttons share the offset ref and the value label, and step by 100 in
                // opposite directions.
                val decrease = PlayerActivity.createDelayButton(self, offset, valueLabel, "\u2212", -100)
                val increase = PlayerActivity.createDelayButton(self, offset, valueLabel, "+", 100)
                buttonRow.addView(decrease,
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = self.dpToPx(8) })
                buttonRow.addView(increase,
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = self.dpToPx(8) })
                card.addView(buttonRow)

                val resetLabel = self.getString(R.string.audio_delay_reset)
                // Reset only zeroes the shown value; the store changes when the dialog is
                // dismissed.
                val resetDelay = {
                    offset.element = 0
                    valueLabel.text = PlayerActivity.formatDelay(offset.element)
                }
                val resetRow = LinearLayout(self).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(self.dpToPx(16), self.dpToPx(12), self.dpToPx(16), self.dpToPx(12))
                    isFocusable = true
                    isClickable = true
                    setBackgroundResource(R.drawable.option_row_bg)
                }
                val resetText = TextView(self).apply {
                    text = resetLabel
                    setTextColor(Color.parseColor("#FFFFFF"))
                    textSize = 15f
                }
                resetRow.addView(resetText, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                resetRow.setOnClickListener { resetDelay() }
                card.addView(resetRow)

                // The checkbox writes straight into the flag that the dismiss listener reads.
                self.addCheckboxRow(card, self.getString(R.string.audio_delay_save_channel), changed.element) { changed.element = it }

                // Phones and small screens keep a margin on each side.
                var width = DisplayHelper.dpToPx(self, 460)
                if (!DisplayHelper.isLargeScreen(self)) {
                    // The card is 460 dp wide, but on screens that are not large it is capped at
                    // screen width minus 32 dp, never below 1 px. For example, a 1080 px screen at
                    // 3x density gives 1080 - 96 = 984 px, which is below the 1380 px of 460 dp,
                    // so 984 is used.
                    val available = (DisplayHelper.getScreenWidth(self) - DisplayHelper.dpToPx(self, 32)).coerceAtLeast(1)
                    if (width > available) width = available
                }
                overlay.addView(card, FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
                // On TV, touch focus is disabled through the overlay tree, and the decrease button
                // takes focus once the dialog shows.
                if (isTv) DisplayHelper.disableTouchFocusRecursive(overlay)

                dialog.setContentView(overlay)
                dialog.setCanceledOnTouchOutside(true)
                dialog.window?.apply {
                    setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    setGravity(Gravity.CENTER)
                    addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                    setDimAmount(0.35f)
                }
                dialog.setOnShowListener { if (isTv) decrease.requestFocus() }
                // Every dismissal commits, however it happens. A checked box stores the current
                // offset for this channel; an unchecked box removes any stored one.
                dialog.setOnDismissListener {
                    if (changed.element) {
                        self.liveChannelStore.setChannelAudioOffset(offset.element, key)
                    } else {
                        self.liveChannelStore.removeChannelAudioOffset(key)
                    }
                }
                dialog.show()
            }
            14 -> { // Subtitle picker
                self.showSubtitlePicker()
            }
            15 -> { // Channel & Player Options hub
                self.showChannelOptions()
            }
            16 -> { // Pause/Play Toggle
                self.togglePlayback()
            }
            17 -> { // Restart from beginning
                self.restartPlayback()
                self.playerView.showController()
            }
            18 -> { // Rewind
                val uiModeManager = self.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                val isTelevisionLayout = (uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) ||
                    self.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                    self.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
                // On TV the rewind button is recorded as the focus target and hasNextProgramme is
                // cleared before seeking one seek step back.
                if (isTelevisionLayout) {
                    // On TV, keep focus on the rewind button.
                    self.focusViewId = R.id.btnRewind
                    self.lastFocusedControlId = R.id.btnRewind
                    self.hasNextProgramme = false
                }
                self.seekRelative(-self.seekStepMs())
                self.playerView.showController()
            }
            19 -> { // Play/Pause Toggle
                self.togglePlayback()
            }
            20 -> { // Fast Forward
                val uiModeManager = self.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                val isTelevisionLayout = (uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) ||
                    self.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                    self.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
                // Same TV focus bookkeeping as rewind, here for the forward button, before seeking
                // one step ahead.
                if (isTelevisionLayout) {
                    self.focusViewId = R.id.btnForward
                    self.lastFocusedControlId = R.id.btnForward
                    self.hasNextProgramme = false
                }
                self.seekRelative(+self.seekStepMs())
                self.playerView.showController()
            }
            21 -> { // Resume
                self.resumePlayback()
                self.playerView.showController()
            }
            22 -> { // Record Toggle
                self.toggleRecording()
                self.playerView.showController()
            }
            23 -> {
                // The menu callbacks, in order: audio tracks, subtitles, multiview, sharing the
                // resolved playback URL of the current channel, showing the UI again, and starting
                // the floating service and finishing.
                PlayerActivity.showMoreMenu(
                    self,
                    { self.showAudioTrackPicker() },
                    { self.showSubtitlePicker() },
                    { self.openMultiview(null) },
                    { MediaShareUtils.shareStreamUrl(self, PlaybackState.currentChannel, self.resolveActivePlaybackUrl()) },
                    { self.setUiHidden(false) },
                    { self.startFloatingServiceAndFinish(self.buildFloatingIntent()) }
                )
            }
            24 -> {
                self.restoreLocalPlayback()
            }
            else -> {
                // Any action number not listed above shows or hides the controls.
                self.toggleControls()
            }
        }
    }
}

/**
 * Plays what was picked in the catch-up history: a programme that has started, one still on air
 * too, plays from the archive (behind the entitlement check); none, or one not yet started, tunes
 * the channel live.
 */
private fun applyToPlayer(activity: PlayerActivity, channel: Channel, programme: EpgTimelineProgramme?) {
    // Epoch seconds, the same unit as programme.startUnix.
    val nowUnix = System.currentTimeMillis() / 1000L
    // With no programme, or one starting now or later, the channel is tuned live. For example,
    // with now at 1000, a start of 1000 plays live and a start of 999 goes to the archive.
    if (programme == null || programme.startUnix >= nowUnix) {
        activity.switchToChannel(channel, null, null)
        return
    }
    // Archive playback needs a valid entitlement; otherwise the catch-up upsell is shown.
    if (!EntitlementManager(activity).isEntitlementValid()) {
        DialogHelper.showPremiumUpsell(activity, "Catch-up")
        return
    }
    // The player is captured before the coroutine starts; if there is none, nothing happens.
    val exo = activity.player ?: return
    activity.lifecycleScope.launch {
        // Any exception from refreshProgramme becomes null, which shows the no-catch-up toast.
        val catchup = runCatching {
            ChannelKeyResolver(activity).refreshProgramme(channel, programme)
        }.getOrNull()
        if (catchup == null) {
            Toast.makeText(activity, R.string.err_no_catchup, Toast.LENGTH_SHORT).show()
            return@launch
        }
        // The channel is set before playback starts. The start position converts
        // initialPositionSeconds to milliseconds, so 90 s becomes 90000 ms.
        activity.currentChannel = channel
        PlayerActivity.playProgramme(activity, exo, programme, catchup, programme.startUnix, catchup.initialPositionSeconds * 1000L)
    }
}
