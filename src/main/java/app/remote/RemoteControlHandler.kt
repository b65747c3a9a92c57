/*
 * Carries out commands from a paired phone against whichever activity is in front, and reports
 * state back. Key presses, play and pause, seeks and track choices act on the activity passed in.
 * When that activity is not a player screen, they fall back to the shared PlaybackState player,
 * and captureSnapshot reads the same sources. The check methods share one rule: null lets the
 * request go ahead, and a RemoteActionResult is the refusal, with an HTTP status and an error
 * code. Work that must run on the UI thread goes through the single mainHandler.
 */
package app.remote

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.widget.EditText
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import app.dialog.ParentalGate
import app.dispatch.RemoteControlController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ParentalPinStore
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.ui.login.LoginActivity
import tv.mitalin.iptv.ui.parental.PinPromptActivity
import tv.mitalin.iptv.ui.player.AddonPlayerActivity
import tv.mitalin.iptv.ui.player.PlayerActivity
import tv.mitalin.iptv.util.PlaybackState
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min

/**
 * Handles remote-control actions (key presses, playback, seek, track select, volume,
 * premium, profile and PIN checks) against the activity currently shown.
 */
class RemoteControlHandler(
    val appContext: Context,
    val playerHost: RemoteControlController,
    val pinVerifier: (Any?, Any?) -> Any?,
) {
    val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        // Builds one press as a DOWN and an UP event with the same downTime, the UP stamped 15 ms
        // later, and dispatches both synchronously. It returns true when either event was
        // consumed, and the UP is sent even when the DOWN was ignored.
        fun dispatchKeyPress(
            handler: RemoteControlHandler,
            activity: Activity,
            keyCode: Int,
        ): Boolean {
            val now = SystemClock.uptimeMillis()
            val down = KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0)
            val up = KeyEvent(now, now + 15, KeyEvent.ACTION_UP, keyCode, 0)
            val handledDown = activity.dispatchKeyEvent(down)
            val handledUp = activity.dispatchKeyEvent(up)
            return handledDown || handledUp
        }

        @Suppress("UNUSED_PARAMETER", "LocalFunctionName")
        fun togglePlayback(
            handler: RemoteControlHandler,
            activity: Activity,
            requestedPlaying: Boolean?,
        ): Boolean {
            // A null request toggles. The player counts as playing if it is playing or merely set
            // to play when ready, so a buffering player with playWhenReady true is paused. The
            // activity's toggle runs only when target and current state differ, and the method
            // still returns true when they match.
            if (activity is AddonPlayerActivity) {
                val player = activity.player ?: return false
                val targetPlaying = requestedPlaying ?: !(player.isPlaying || player.playWhenReady)
                val currentlyPlaying = player.isPlaying || player.playWhenReady
                if (targetPlaying != currentlyPlaying) { activity.togglePlayPause() }
                return true
            }
            if (activity is PlayerActivity) {
                val player = activity.player ?: return false
                val targetPlaying = requestedPlaying ?: !(player.isPlaying || player.playWhenReady)
                val currentlyPlaying = player.isPlaying || player.playWhenReady
                if (targetPlaying != currentlyPlaying) { activity.togglePlayback() }
                return true
            }
            // Without a player screen in front, play or pause is called directly on the shared
            // player. The method returns false only when no player exists.
            val player = PlaybackState.player ?: return false
            val resolved = requestedPlaying ?: !(player.isPlaying || player.playWhenReady)
            if (resolved) {
                player.play()
            } else {
                player.pause()
            }
            return true
        }

        @Suppress("UNUSED_PARAMETER", "LocalFunctionName")
        fun seekBy(
            handler: RemoteControlHandler,
            activity: Activity,
            deltaMs: Long,
        ): Boolean {
            // PlayerActivity performs its own relative seek, so the checks and clamping below are
            // skipped and true is returned.
            if (activity is PlayerActivity) {
                activity.seekRelative(deltaMs)
                return true
            }
            val player =
                when (activity) {
                    is AddonPlayerActivity -> activity.player
                    else -> PlaybackState.player
                } ?: return false
            if (!player.isCurrentMediaItemSeekable) return false
            // When the duration is unknown, only the lower clamp at 0 applies. Example: position
            // 59 000, delta +10 000 and duration 60 000 give 69 000, which is bounded to 59 500.
            // Position 3 000 with delta −10 000 gives 0. A duration under 500 ms bounds every seek
            // to 0.
            val durationMs = player.duration.takeIf { it > 0L && it != C.TIME_UNSET }
            val target = (player.currentPosition + deltaMs).coerceAtLeast(0L)
            // Keep seeks half a second before the end so playback does not finish immediately.
            val bounded = if (durationMs == null) target else min(target, (durationMs - 500L).coerceAtLeast(0L))
            player.seekTo(bounded)
            return true
        }

        fun selectTextTrack(
            handler: RemoteControlHandler,
            player: ExoPlayer,
            trackIndex: Int?,
        ) {
            val parameters = player.trackSelectionParameters
            // A null index turns subtitles off by disabling the text type and removing any text
            // override.
            if (trackIndex == null) {
                player.trackSelectionParameters =
                    parameters
                        .buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                        .build()
                return
            }
            // trackIndex counts only the text groups, in current track order. An index outside
            // them, negative included, is ignored and the selection stays as it was.
            val textGroups = player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }
            if (!textGroups.indices.contains(trackIndex)) return
            val group = textGroups[trackIndex]
            // Text is enabled again in the same update, undoing an earlier null call, and the
            // first track of the chosen group is selected. This replaces any existing text
            // override.
            player.trackSelectionParameters =
                parameters
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .setOverrideForType(
                        TrackSelectionOverride(group.mediaTrackGroup, 0),
                    ).build()
        }

        fun selectTrackByIndex(
            handler: RemoteControlHandler,
            player: ExoPlayer,
            trackType: Int,
            trackIndex: Int,
        ) {
            // The index counts only groups of trackType. Unlike selectTextTrack, this leaves
            // disabled track types disabled.
            val groups = player.currentTracks.groups.filter { it.type == trackType }
            if (trackIndex < 0 || trackIndex >= groups.size) return
            val group = groups[trackIndex]
            player.trackSelectionParameters =
                player.trackSelectionParameters
                    .buildUpon()
                    .setOverrideForType(
                        TrackSelectionOverride(group.mediaTrackGroup, 0),
                    ).build()
        }
    }

    /**
     * direction is passed to adjustStreamVolume for the music stream, and FLAG_SHOW_UI shows the
     * system volume panel. A missing service or an exception ends the call quietly, with no result
     * for the caller.
     */
    fun adjustVolume(direction: Int) {
        val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        runCatching {
            audioManager.adjustStreamVolume(
                AudioManager.STREAM_MUSIC,
                direction,
                AudioManager.FLAG_SHOW_UI,
            )
        }
    }

    /**
     * On the main thread the action runs inline, since posting it and waiting would block the
     * thread that must run it. From any other thread it is posted and the caller waits up to
     * timeoutMs. After a timeout, the posted action still runs later and its result is dropped. A
     * timeout, an exception and a null result all return null.
     */
    fun runOnMainThreadBlocking(
        timeoutMs: Long,
        action: () -> Any?,
    ): Any? {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return runCatching(action).getOrNull()
        }
        val latch = CountDownLatch(1)
        val box = AtomicReference<Any?>()
        mainHandler.post {
            box.set(runCatching(action).getOrNull())
            latch.countDown()
        }
        latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        return box.get()
    }

    /**
     * Also true whenever ParentalGate.unlocked is set. Always false when no activity is tracked.
     */
    fun isLoginOrPinScreenShowing(): Boolean {
        val activity = PairingController.activityRef?.get() as Activity?
        return activity != null && (
            activity is LoginActivity ||
                activity is PinPromptActivity ||
                ParentalGate.unlocked
            )
    }

    fun postIntent(intent: Intent) {
        // startActivity runs on the main thread, and any exception it throws is swallowed. This
        // method returns before the activity starts.
        mainHandler.post {
            runCatching { appContext.startActivity(intent) }
        }
    }

    fun checkPremiumAccess(): RemoteActionResult? {
        // A new EntitlementManager checks the entitlement on every call. A valid one gives null;
        // otherwise the result is 403 PREMIUM_REQUIRED.
        val isPremium = EntitlementManager(appContext).isEntitlementValid()
        if (!isPremium) {
            return RemoteActionResult(
                httpStatus = 403,
                ok = false,
                errorCode = "PREMIUM_REQUIRED",
                message = "TV Remote Control requires Lumora Premium.",
            )
        }
        return null
    }

    @Suppress("LongMethod")
    fun checkParentalPin(
        currentClient: AuthenticatedClient,
        fromProfileName: String,
        targetProfileName: String,
        providedPinEncryptedBase64: String?,
        chipherTextBase64: String?,
    ): RemoteActionResult? {
        val parentalControl = ParentalControl(appContext)
        val fromPolicy = parentalControl.loadPolicy(fromProfileName)
        val targetPolicy = parentalControl.loadPolicy(targetProfileName)
        val parentalControl2 = ParentalPinStore(appContext)
        // A PIN is needed only when one is stored and at least one of these holds: the current
        // profile requires a PIN to exit, the target profile requires one to enter, or the current
        // profile cannot open settings. Otherwise null is returned at once.
        val pinRequired = parentalControl2.hasPin() && (
            fromPolicy.pinExit || targetPolicy.pinEnter || !fromPolicy.canAccessSettings
            )

        if (pinRequired) {
            val currentTime = SystemClock.elapsedRealtime()
            // While the unlock window set below is open, every check is skipped. Example: a PIN
            // verified at 1 000 000 ms of elapsedRealtime ends the window at 1 600 000, so a
            // switch at 1 300 000 needs no PIN.
            if (currentTime < IptvSettings.lastWriteMillis) { return null }

            // The checks run in a fixed order: lockout, missing fields, challenge, decryption,
            // then the PIN itself. Each failure returns 403 PIN_REQUIRED, and a lockout is
            // reported before any submitted PIN is read. Example: 30 seconds left gives "Try again
            // in 30s."
            val remaining = parentalControl2.remainingLockSeconds()
            if (remaining > 0L) {
                return RemoteActionResult(
                    httpStatus = 403,
                    ok = false,
                    errorCode = "PIN_REQUIRED",
                    message = "Family PIN temporarily locked. Try again in ${remaining}s.",
                    pinLockSecondsRemaining = remaining,
                    activeProfile = fromProfileName,
                    targetProfile = targetProfileName,
                )
            }

            if (providedPinEncryptedBase64.isNullOrBlank() ||
                chipherTextBase64.isNullOrBlank()
            ) {
                return RemoteActionResult(
                    httpStatus = 403,
                    ok = false,
                    errorCode = "PIN_REQUIRED",
                    message = "Enter your Family PIN to switch TV from '$fromProfileName' to '$targetProfileName'.",
                    activeProfile = fromProfileName,
                    targetProfile = targetProfileName,
                )
            }

            // pinVerifier receives the encrypted PIN and the client and must return a Boolean.
            // false asks the phone to enter the PIN again.
            val challengeValid = pinVerifier.invoke(providedPinEncryptedBase64, currentClient) as Boolean
            if (!challengeValid) {
                return RemoteActionResult(
                    httpStatus = 403,
                    ok = false,
                    errorCode = "PIN_REQUIRED",
                    message = "PIN verification challenge expired. Enter PIN again.",
                    activeProfile = fromProfileName,
                    targetProfile = targetProfileName,
                )
            }

            val decryptedPin = PairingUtils.decryptPin(
                chipherTextBase64,
                providedPinEncryptedBase64,
                currentClient.pairKeyBase64,
            )

            if (decryptedPin == null) {
                return RemoteActionResult(
                    httpStatus = 403,
                    ok = false,
                    errorCode = "PIN_REQUIRED",
                    message = "Invalid encrypted PIN submission.",
                    activeProfile = fromProfileName,
                    targetProfile = targetProfileName,
                )
            }

            // verifyPin runs on the IO dispatcher while this thread blocks. An exception counts as
            // a wrong PIN.
            val verified = runCatching {
                runBlocking(Dispatchers.IO) {
                    parentalControl2.verifyPin(decryptedPin, true)
                }
            }.getOrDefault(false)

            if (!verified) {
                // The lock is read again instead of reusing remaining, which was not positive to
                // get here, so a lock in force after this attempt is reported.
                val lockRemaining = parentalControl2.remainingLockSeconds()
                return RemoteActionResult(
                    httpStatus = 403,
                    ok = false,
                    errorCode = "PIN_REQUIRED",
                    message = if (lockRemaining > 0L) {
                        "Incorrect PIN. Try again in ${lockRemaining}s."
                    } else {
                        "Incorrect Family PIN."
                    },
                    pinLockSecondsRemaining = lockRemaining,
                    activeProfile = fromProfileName,
                    targetProfile = targetProfileName,
                )
            }
            // A correct PIN unlocks profile switching for the next ten minutes.
            IptvSettings.lastRefreshMillis = SystemClock.elapsedRealtime() + 600000
            IptvSettings.lastWriteMillis = IptvSettings.lastRefreshMillis
        }
        return null
    }

    fun checkProfileSynced(
        repo: ProfileRepository,
        profileToUse: String,
    ): RemoteActionResult? {
        // A profile unknown on the TV triggers one blocking account sync. The sync runs only when
        // a session exists and web sync is enabled, which is the default when the preference is
        // unset, and its exceptions are not caught here. Without a sync, the second check fails
        // the same way and the result is 404.
        if (!repo.getProfiles().contains(profileToUse)) {
            val context = appContext
            val currentSession = AccountSessionStore(context).readSession()
            if (currentSession != null) {
                val prefs = context.getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE)
                val autoPushEnabled = prefs.getBoolean("account_web_sync_enabled", true)
                if (autoPushEnabled) {
                    runBlocking(Dispatchers.IO) { AccountSyncManager.syncAccount(context, currentSession.token, true) }
                }
            }
            if (!repo.getProfiles().contains(profileToUse)) {
                return RemoteActionResult(
                    httpStatus = 404,
                    ok = false,
                    errorCode = "PROFILE_NOT_FOUND_ON_TV",
                    message = "Profile '$profileToUse' is not synced on this TV yet. Sync profiles on TV first.",
                )
            }
        }
        return null
    }

    /** Presses [keyCode] on [activity] as a down/up pair. */
    fun dispatchKeyPress(activity: Activity, keyCode: Int): Boolean = dispatchKeyPress(this, activity, keyCode)

    /** Shows the pairing code a phone asked for on the screen in front; nothing when none is tracked. */
    fun showPairingDialog(session: PairingSession, clientName: String) {
        val activity = PairingController.activityRef?.get() ?: return
        // The trailing callback is empty, so nothing runs here when the dialog reports back.
        PairingController.showPairingDialog(activity, session, true, clientName) {}
    }

    /**
     * The state a paired phone shows: what plays on the screen in front, its position and the
     * focused text field. Runs on the main thread.
     */
    fun captureSnapshot(): UiStatusSnapshot {
        // A null activity makes topScreen "home". Otherwise topScreen is the class name with
        // "Activity" and then a leading "Tv" removed, in lowercase: PlayerActivity gives "player"
        // and AddonPlayerActivity gives "addonplayer".
        val activity = PairingController.activityRef?.get()
        val locked = isLoginOrPinScreenShowing()
        val player = when (activity) {
            is PlayerActivity -> activity.player
            is AddonPlayerActivity -> activity.player
            else -> PlaybackState.player
        }
        // Outside PlayerActivity, including on AddonPlayerActivity, the PlaybackState channel
        // fills the channel-based fields.
        val channel = (activity as? PlayerActivity)?.currentChannel ?: PlaybackState.currentChannel
        // Only a focused EditText counts as text input. Any other focus leaves the hint and text
        // empty.
        val field = activity?.currentFocus as? EditText
        val duration = player?.duration?.takeIf { it > 0L && it != C.TIME_UNSET } ?: 0L
        return UiStatusSnapshot(
            locked = locked,
            playbackKind = when {
                // A missing player gives "none" even on a player screen. "live_preview" means a
                // player exists while the screen in front is not a player activity.
                player == null -> "none"
                activity is AddonPlayerActivity -> "vod"
                activity is PlayerActivity -> if (activity.isLive) "live_fullscreen" else "timeshift"
                else -> "live_preview"
            },
            isPlaying = player?.isPlaying == true,
            positionMs = player?.currentPosition ?: 0L,
            durationMs = duration,
            seekable = player?.isCurrentMediaItemSeekable == true,
            channelName = channel?.name.orEmpty(),
            title = (activity as? AddonPlayerActivity)?.currentTitle ?: channel?.name.orEmpty(),
            subtitle = (activity as? AddonPlayerActivity)?.subtitle.orEmpty(),
            artworkUrl = ((activity as? AddonPlayerActivity)?.posterUrl ?: channel?.logoUrl).orEmpty(),
            categoryName = (activity as? PlayerActivity)?.categoryName.orEmpty(),
            streamId = (activity as? PlayerActivity)?.streamId ?: channel?.streamId ?: -1,
            playlistId = (activity as? PlayerActivity)?.playlistId ?: 0L,
            speed = player?.playbackParameters?.speed ?: 1f,
            textInputFocused = field != null,
            textInputHint = field?.hint?.toString().orEmpty(),
            textInputText = field?.text?.toString().orEmpty(),
            textInputIsPassword = field != null && field.inputType.let { type ->
                val cls = type and android.text.InputType.TYPE_MASK_CLASS
                // The input class is checked first because variation values mean different things
                // in each class. A text URI field has the same variation value as a numeric
                // password, so without the class check it would be taken for a password.
                val variation = type and android.text.InputType.TYPE_MASK_VARIATION
                (
                    cls == android.text.InputType.TYPE_CLASS_TEXT && (
                        variation == android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                            variation == android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                            variation == android.text.InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
                        )
                    ) || (
                    cls == android.text.InputType.TYPE_CLASS_NUMBER &&
                        variation == android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
                    )
            },
            topScreen = activity?.javaClass?.simpleName?.removeSuffix("Activity")?.removePrefix("Tv")?.lowercase() ?: "home",
        )
    }
}
