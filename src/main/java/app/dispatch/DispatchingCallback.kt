package app.dispatch

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View

import androidx.media3.common.FlagSet
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.TrackGroup
import androidx.media3.common.util.Consumer
import androidx.media3.common.util.ListenerSet
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.container.ReorderingSeiMessageQueue
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.preload.BasePreloadManager
import androidx.media3.exoplayer.source.preload.PreloadException
import androidx.media3.exoplayer.source.preload.PreloadManagerListener
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.trackselection.RandomTrackSelection
import androidx.media3.exoplayer.trackselection.TrackSelectionUtil
import androidx.media3.extractor.BinarySearchSeeker
import androidx.media3.extractor.FlacStreamMetadata
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.SubtitleExtractor
import androidx.media3.extractor.ts.SeiReader

import app.activityresult.ActivityResult
import app.activityresult.ActivityResultCallback

import app.home.channels.LiveTvController

import app.ui.VoiceSearchUtil

import coil.EventListener
import coil.ImageLoader
import coil.request.ImageRequest

import input.InputConnectionHost

import inputcontent.ContentInfoWrapper

import sqlite.OpenHelper
import sqlite.OpenHelperConfiguration
import sqlite.OpenHelperFactory

import sqliteframework.FrameworkOpenHelper

import subtitle.SubtitleCueConsumer

import tv.mitalin.iptv.ui.addon.AddonSearchActivity
import tv.mitalin.iptv.ui.addon.AddonSettingsActivity
import tv.mitalin.iptv.ui.login.LoginActivity
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import tv.mitalin.iptv.ui.vod.VodSearchActivity
import tv.mitalin.iptv.util.DisplayHelper

import app.remote.DpToPxConverter2

import viewcompat.InputContentBuilder
import viewcompat.InputContentInfoHolder
import viewcompat.InsetsCompat
import viewcompat.InsetsListener
import viewcompat.LegacyContentBuilder
import viewcompat.ViewContentHelper

/**
 * One callback object for many call sites: [kind] selects the behaviour and [target] is the captured receiver.
 */
class DispatchingCallback(val kind: Int, val target: Any) :
    ActivityResultCallback<Any?>,
    InsetsListener,
    ListenerSet.IterationFinishedEvent<Player.Listener>,
    com.google.common.util.concurrent.e_2,
    ListenerSet.Event<PreloadManagerListener>,
    DefaultTrackSelector.TrackInfo.Factory<Nothing>,
    TrackSelectionUtil.AdaptiveTrackSelectionFactory,
    BinarySearchSeeker.SeekTimestampConverter,
    Consumer<CuesWithTiming>,
    ReorderingSeiMessageQueue.SeiConsumer,
    EventListener.Factory,
    OpenHelperFactory {

    /**
     * kind selects the handler. Any kind other than 2, 7, 8 or 20 is handled as a
     * VodSearchActivity voice result, so a mismatched kind fails on the casts rather than being
     * ignored.
     */
    override fun onResult(value: Any?) {
        when (kind) {
            2 -> {
                val result = value as ActivityResult
                val activity = target as AddonSearchActivity
                val spokenText = VoiceSearchUtil.extractSpokenText(result.data, result.resultCode)
                // Null or blank recognition text is dropped, so an empty search never runs.
                if (!spokenText.isNullOrBlank()) {
                    activity.performSearch(spokenText)
                }
            }
            7 -> {
                val result = value as ActivityResult
                val activity = target as LoginActivity
                val intent = result.data
                if (intent != null) {
                    val uri = intent.data
                    if (uri != null) {
                        // takePersistableUriPermission throws when no persistable grant is
                        // offered. That failure is swallowed, and the picked uri is still passed
                        // to the view model.
                        runCatching {
                            activity.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        activity.viewModelDelegate.value.onFilePicked(uri)
                    }
                }
            }
            8 -> {
                val uri = value as Uri?
                val activity = target as ChannelOrganiserActivity
                // The pending callback is cleared before the null check, so it fires at most once
                // and a cancelled pick (null uri) also discards it.
                val callback = activity.pendingImportCallback
                activity.pendingImportCallback = null
                if (uri != null && callback != null) {
                    callback(uri)
                }
            }
            20 -> {
                val granted = value as Boolean
                val activity = target as SportsHubActivity
                // The action is cleared first. It runs only on a grant, and a denial shows a
                // message and drops it.
                val action = activity.pendingPermissionAction
                activity.pendingPermissionAction = null
                if (granted) {
                    action?.invoke()
                } else {
                    activity.showMessage("Sports alerts need notification permission. You can enable it in Android app settings.")
                }
            }
            else -> {
                val result = value as ActivityResult
                val activity = target as VodSearchActivity
                val spokenText = VoiceSearchUtil.extractSpokenText(result.data, result.resultCode)
                if (!spokenText.isNullOrBlank()) {
                    activity.performSearch(spokenText)
                }
            }
        }
    }

    override fun accept(value: CuesWithTiming) {
        when (kind) {
            // Only kind 16 routes cues to the extractor. Every other kind needs target to be a
            // SubtitleCueConsumer.
            16 -> SubtitleExtractor.a(target as SubtitleExtractor, value)
            else -> (target as SubtitleCueConsumer).onCues(value)
        }
    }

    override fun onApplyWindowInsets(view: View, insets: InsetsCompat): InsetsCompat = when (kind) {
        3 -> {
            val activity = target as AddonSettingsActivity
            // Side insets pass through unchanged while top and bottom get an extra 16dp. For
            // example, a 24px top bar at density 2 gives top = 32 + 24 = 56. The insets are
            // returned as received.
            val bars = insets.impl.getInsets(135)
            val top = activity.dp(16) + bars.top
            val bottom = bars.bottom
            val paddedBottom = activity.dp(16) + bottom
            view.setPadding(bars.left, top, bars.right, paddedBottom)
            insets
        }
        4 -> {
            val converter = target as DpToPxConverter2
            val bars = insets.impl.getInsets(7)
            // The converter's result only needs to be a Number. Top padding is always 0 here.
            val bottom = (converter.invoke(12) as Number).toInt() + bars.bottom
            view.setPadding(bars.left, 0, bars.right, bottom)
            insets
        }
        5 -> {
            val activity = target as Activity
            val bars = insets.impl.getInsets(135)
            // Only left and top include the insets. Right and bottom are fixed at 14dp and 8dp.
            view.setPadding(
                DisplayHelper.dpToPx(activity, 14) + bars.left,
                DisplayHelper.dpToPx(activity, 8) + bars.top,
                DisplayHelper.dpToPx(activity, 14),
                DisplayHelper.dpToPx(activity, 8),
            )
            insets
        }
        else -> {
            val controller = target as LiveTvController
            val bars = insets.impl.getInsets(135)
            // The controller keeps the latest insets in systemInsets as well as applying them now.
            controller.systemInsets = bars
            controller.applyInsets(bars)
            insets
        }
    }

    override fun create(configuration: OpenHelperConfiguration): OpenHelper {
        val context = target as Context
        val callback = configuration.callback
        val name = configuration.name
        // An empty name is rejected the same as a null one.
        if (name == null || name.length == 0) {
            throw IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.")
        }
        return FrameworkOpenHelper(context, name, callback, true, true)
    }

    override fun consume(presentationTimeUs: Long, seiBuffer: ParsableByteArray) {
        SeiReader.a(target as SeiReader, presentationTimeUs, seiBuffer)
    }

    override fun create(request: ImageRequest): EventListener {
        return ImageLoader.Builder.a(target as EventListener, request)
    }

    override fun createAdaptiveTrackSelection(definition: ExoTrackSelection.Definition): ExoTrackSelection {
        return RandomTrackSelection.Factory.a(target as RandomTrackSelection.Factory, definition)
    }

    /**
     * The content is refused (false) and nothing is delivered if requestPermission() throws. That
     * call is made only on API 25+ with bit 1 of flags set.
     */
    fun onCommitContent(content: InputContentInfoHolder, flags: Int, opts: Bundle?): Boolean {
        var extras = opts
        val sdkInt = Build.VERSION.SDK_INT
        if (sdkInt >= 25 && (flags and 1) != 0) {
            try {
                (content.info as ContentInfoWrapper).requestPermission()
            } catch (e: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                return false
            }
            val inputContentInfo = (content.info as ContentInfoWrapper).unwrap() as Parcelable
            // opts is copied rather than modified, so the caller's bundle never gains the extra
            // entry.
            extras = if (extras == null) Bundle() else Bundle(extras)
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfo)
        }
        val info = content.info as ContentInfoWrapper
        val clip = ClipData(info.getDescription(), ClipData.Item(info.getContentUri()))
        val builder: InputContentBuilder
        // API 31+ builds the request through InputContentInfoHolder. Older levels use
        // LegacyContentBuilder with the same clip and source 2.
        if (sdkInt >= 31) {
            builder = InputContentInfoHolder(clip, 2)
        } else {
            val legacyBuilder = LegacyContentBuilder()
            builder = legacyBuilder
            legacyBuilder.clip = clip
            legacyBuilder.source = 2
        }
        builder.setLinkUri(info.getLinkUri())
        builder.setExtras(extras)
        val request = builder.build()
        // Success is reported only when performReceiveContent returns null.
        return ViewContentHelper.performReceiveContent(target as InputConnectionHost, request) == null
    }

    override fun invoke(listener: PreloadManagerListener) {
        when (kind) {
            // Kind 11 expects a MediaSource target, and every other kind a PreloadException.
            11 -> BasePreloadManager.e(target as MediaSource, listener)
            else -> BasePreloadManager.d(target as PreloadException, listener)
        }
    }

    override fun timeUsToTargetTime(timeUs: Long): Long {
        return (target as FlacStreamMetadata).getSampleNumber(timeUs)
    }

    override fun create(rendererIndex: Int, trackGroup: TrackGroup, formatSupports: IntArray): List<Nothing> {
        return DefaultTrackSelector.b(target as DefaultTrackSelector.Parameters, rendererIndex, trackGroup, formatSupports) as List<Nothing>
    }

    override fun invoke(listener: Player.Listener, flags: FlagSet) {
        SimpleBasePlayer.s(target as SimpleBasePlayer, listener, flags)
    }
}
