/*
 * One class answers four callback types, and each constructor decides which meaning subject and
 * payload carry. The two-argument constructor builds an activity-result handler: it unregisters
 * the launcher, then passes recognised speech text on. The three-argument form serves player
 * analytics dispatch, where the tag picks the AnalyticsListener method, and window-insets handling
 * for the sports hub layout. Nothing checks that the running callback matches the constructor
 * used, so a mismatch shows up as a ClassCastException from the casts.
 */
package app.ui

import android.util.SparseArray
import android.view.View
import android.widget.LinearLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.DeviceInfo
import androidx.media3.common.FlagSet
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/** Shared listener; [_tag] selects which callback it serves. */
class MultiEventListener : ActivityResultCallback<ActivityResult>, ListenerSet.Event<AnalyticsListener>, ListenerSet.IterationFinishedEvent<AnalyticsListener>, OnApplyWindowInsetsListener {
    /**
     * The activity-result constructor fixes this at 0. Only the single-argument invoke reads it.
     */
    val _tag: Int
    /**
     * Depending on the callback, this is the text consumer, an EventTime, a header LinearLayout or
     * a DefaultAnalyticsCollector.
     */
    val subject: Any
    /**
     * Depending on the callback, this is the launcher holder, the event value, the
     * SportsHubActivity or a Player.
     */
    val payload: Any

    /** Activity result: [onText] receives the parsed text, [launcherRef] holds the launcher to unregister. */
    constructor(onText: (String) -> Unit, launcherRef: Ref.ObjectRef<*>) { _tag = 0; subject = onText; payload = launcherRef }

    /** Player event dispatch or window-insets handling, selected by [tag]. */
    constructor(subject: Any, tag: Int, payload: Any) { _tag = tag; this.subject = subject; this.payload = payload }

    @Suppress("UNCHECKED_CAST")
    override fun onActivityResult(result: ActivityResult) {
        val onText = subject as (String) -> Unit
        val launcherRef = payload as Ref.ObjectRef<*>
        // Unregistering comes before parsing, and runCatching swallows any exception it throws, so
        // the result is still parsed. A null launcher is skipped.
        runCatching { (launcherRef.element as ActivityResultLauncher<*>?)?.unregister() }
        val text = VoiceSearchUtil.parseSpeechResult(result.data, result.resultCode)
        // Null or blank speech results never reach onText.
        if (text != null && !text.isBlank()) onText(text)
    }

    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val header = subject as LinearLayout
        val act = payload as SportsHubActivity
        // System bars and display cutout are merged, so padding clears whichever of them intrudes
        // further.
        val bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
        // Each side is a base dp value plus the inset on that side. The header gets no bottom
        // padding.
        header.setPadding(
            act.dpToPx(14) + bars.left,
            act.dpToPx(12) + bars.top,
            act.dpToPx(14) + bars.right,
            0
        )
        // Bottom padding keeps the scrolling content clear of the navigation bar
        val navClear = act.dpToPx(88) + bars.bottom
        act.columnWidth = navClear
        act.list.setPadding(0, act.dpToPx(4), 0, navClear)
        act.panelScroll.setPadding(0, 0, 0, navClear)
        act.rightScroll?.setPadding(0, act.dpToPx(2), 0, navClear)
        // The scroll view is padded only when the activity is not premium.
        if (!act.isPremium()) act.scrollView?.setPadding(0, act.dpToPx(2), 0, navClear)
        act.centerScroll?.setPadding(0, act.dpToPx(2), 0, navClear)
        // For example, if 1dp is 3px and the bottom inset is 48px, navClear is 264 + 48 = 312, and
        // this pane's bottom padding is 36 + 312 = 348px.
        act.forYouEmptyPane.setPadding(act.dpToPx(4), act.dpToPx(12), act.dpToPx(4), act.dpToPx(12) + navClear)
        // The insets are returned unchanged, so this listener does not consume them.
        return windowInsets
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(listener: AnalyticsListener) {
        // Any tag not listed, including 0 and 4, falls through to the CueGroup overload of onCues.
        // The payload's type must match the cast for the tag, or the call throws.
        when (_tag) {
            1 -> listener.onPlaybackParametersChanged(subject as AnalyticsListener.EventTime, payload as PlaybackParameters)
            2 -> listener.onTrackSelectionParametersChanged(subject as AnalyticsListener.EventTime, payload as TrackSelectionParameters)
            3 -> listener.onAvailableCommandsChanged(subject as AnalyticsListener.EventTime, payload as Player.Commands)
            5 -> listener.onAudioAttributesChanged(subject as AnalyticsListener.EventTime, payload as AudioAttributes)
            6 -> listener.onMetadata(subject as AnalyticsListener.EventTime, payload as Metadata)
            7 -> listener.onTracksChanged(subject as AnalyticsListener.EventTime, payload as Tracks)
            8 -> listener.onCues(subject as AnalyticsListener.EventTime, payload as List<Cue>)
            9 -> listener.onDeviceInfoChanged(subject as AnalyticsListener.EventTime, payload as DeviceInfo)
            10 -> listener.onVideoSizeChanged(subject as AnalyticsListener.EventTime, payload as VideoSize)
            else -> listener.onCues(subject as AnalyticsListener.EventTime, payload as CueGroup)
        }
    }

    /**
     * This ignores _tag; subject must be a DefaultAnalyticsCollector and payload a Player. The
     * collector keeps its event times private, so the events carry the flags alone.
     */
    override fun invoke(listener: AnalyticsListener, eventFlags: FlagSet) {
        subject as DefaultAnalyticsCollector
        listener.onEvents(payload as Player, AnalyticsListener.Events(eventFlags, SparseArray()))
    }
}
