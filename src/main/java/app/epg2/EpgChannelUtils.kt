/*
 * Builds EPG guide rows by turning channels and their looked-up programme lists into gap-filled,
 * recording-marked segments over the window. The other helpers show a close dialog, load one row's
 * EPG on the IO dispatcher, format times, launch programme actions and list a channel's lookup
 * keys. buildChannelRows and channelSearchTerms derive keys in the same order: a non-blank tvg-id,
 * then the raw tvg-id, then a synthetic archive key.
 */
package app.epg2

import android.app.Dialog
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.ui.LayoutFactory
import app.compat.StreamHelper.Companion.markRecordingSegments
import app.kotlin.SupportUtils.Companion.fillProgrammeGaps
import app.ui.AlertDialogBuilder
import app.ui.AppearanceHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.ProgrammeCache
import tv.mitalin.iptv.data.ScheduledRecording
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object EpgChannelUtils {
/** Build full-span row data from channels + timeline-sourced programme lists. */
fun buildChannelRows(
    channels: ArrayList<Channel>,
    start: Long, end: Long,
    programmesByKey: ConcurrentHashMap<String, List<EpgTimelineProgramme>>,
    scheduledByChannel: Map<Pair<Long, Int>, List<ScheduledRecording>>,
    emptyWindowSegments: List<EpgSegment>,
    offsetFor: (Channel) -> Long,
    rawTvgResolver: (Channel) -> String?,
): ArrayList<EpgRowData> = channels.map { channel ->
    val scheduled = scheduledByChannel[channel.playlistId to channel.streamId] ?: emptyList()
    // A non-zero offset shifts every programme's start and end. Such rows skip the cache, because
    // the cache key carries no offset.
    val hoursOffset = offsetFor(channel)
    val strippedTvg = rawTvgResolver(channel)?.takeIf { it.isNotBlank() }
    val tvgId = channel.tvgId?.takeIf { it.isNotBlank() }
    // Only archive channels (tvArchive == 1) without a tvg-id get this key. For example, playlist
    // 3 and stream 42 give archive:3:42.
    val synthKey = if (tvgId == null && channel.tvArchive == 1)
        "archive:${channel.playlistId}:${channel.streamId}" else null
    val lookupKey = tvgId ?: strippedTvg ?: synthKey
    // Look up by tvg-id, then by the resolved raw tvg-id, then by the archive key.
    val rows = tvgId?.let { programmesByKey[it]?.takeIf { p -> p.isNotEmpty() } }
        ?: strippedTvg?.let { programmesByKey[it]?.takeIf { p -> p.isNotEmpty() } }
        ?: synthKey?.let { programmesByKey[it] }
    val tail = when {
        // With no programmes, the shared emptyWindowSegments are used as they are.
        rows == null || rows.isEmpty() -> emptyWindowSegments
        hoursOffset != 0L -> fillProgrammeGaps(rows.map {
            it.copy(startUnix = it.startUnix + hoursOffset, endUnix = it.endUnix + hoursOffset)
        }, start, end)
        lookupKey != null -> {
            // Cache the gap-filled list per playlist, key and window.
            val cacheId = lookupKey
            val cache = ProgrammeCache
            (cache.getList(channel.playlistId, start, end, cacheId) as List<EpgSegment>?)
                ?: fillProgrammeGaps(rows, start, end).also {
                    cache.putList(channel.playlistId, cacheId, start, end, it)
                }
        }
        else -> fillProgrammeGaps(rows, start, end)
    }
    // Recording marks are applied on every build, outside the cache step.
    EpgRowData(channel, start, end, markRecordingSegments(channel, tail, scheduled))
}.let { ArrayList(it) }

/** Shows [message] with a Close button; on TV devices a focusable custom dialog is used. */
fun showCloseDialog(activity: AppCompatActivity, message: String) {
    // A dialog window can't be shown for a finishing or destroyed activity.
    if (activity.isFinishing || activity.isDestroyed) return
    // Counts as TV if the UI mode is television or the device declares the leanback or television
    // feature.
    val isTv = (activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType ==
        Configuration.UI_MODE_TYPE_TELEVISION ||
        activity.packageManager.hasSystemFeature("android.software.leanback") ||
        activity.packageManager.hasSystemFeature("android.hardware.type.television")
    if (!isTv) {
        val builder = AlertDialogBuilder(activity)
        builder.message = message
        builder.setPositiveButton("Close", null)
        builder.show()
        return
    }
    // The focused view is saved before the dialog takes focus, and it regains focus on dismiss.
    val previousFocus = activity.currentFocus
    val dialog = Dialog(activity)
    val dp = activity.resources.displayMetrics.density
    // The panel colour comes from the theme's themePage attribute, with a fixed dark colour as
    // fallback.
    val surface = AppearanceHelper.resolveColorWithFallback(activity, R.attr.themePage, Color.parseColor("#101820"))
    val panel = LayoutFactory.linearLayout(activity, 1, 17).apply {
        setPadding((dp * 24).toInt(), (dp * 24).toInt(), (dp * 24).toInt(), (dp * 24).toInt())
        background = GradientDrawable().apply {
            setColor(surface)
            cornerRadius = dp * 12
        }
    }
    panel.addView(TextView(activity).apply {
        text = message
        textSize = 18f
        setTextColor(Color.WHITE)
    })
    val close = TextView(activity).apply {
        text = "Close"
        textSize = 18f
        setTextColor(Color.WHITE)
        isFocusable = true
        setPadding(24, 20, 24, 20)
        background = ContextCompat.getDrawable(activity, R.drawable.bg_field)
        setOnClickListener { dialog.dismiss() }
    }
    panel.addView(close)
    dialog.setContentView(panel)
    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    dialog.setOnDismissListener { previousFocus?.requestFocus() }
    dialog.show()
    // The width is 65% of the display width (1920 px gives 1248 px), and the height wraps the
    // content.
    dialog.window?.setLayout((activity.resources.displayMetrics.widthPixels * 0.65).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    // Focus goes to Close so a remote's centre key can dismiss the dialog.
    close.requestFocus()
}

/** Runs the resolve work for [channel] and [target] on the IO dispatcher. */
suspend fun launchResolve(
    context: Context,
    channel: Channel, target: EpgRowData,
    windowStart: Long, windowEnd: Long, nowUnix: Long, shiftOffset: Long = 0L,
    rawTvgId: String? = channel.rawTvgId,
    unlockedCategories: () -> Set<String> = { emptySet() },
): EpgRowData? = withContext(Dispatchers.IO) {
    // Built on the IO dispatcher; the row is returned to the caller's context.
    ChannelEpgLoader(channel, target, context, unlockedCategories, rawTvgId,
        windowStart, windowEnd, shiftOffset, nowUnix).load()
}

/** Format a unix-second timestamp; relative mode adds "Yest"/"<Day>" prefixes. */
fun formatDate(
    unix: Long, dayStartUnix: Long, pattern: String, fmtLocale: Locale, relative: Boolean
): String {
    // unix is in seconds, while Date takes milliseconds.
    val formatted = SimpleDateFormat(pattern, fmtLocale).format(Date(unix * 1000L))
    if (!relative) return formatted
    return when {
        // Today is the span from dayStartUnix up to 86400 s later. With dayStartUnix 100000,
        // 150000 is today, 50000 gets "Yest" and 190000 gets a weekday prefix such as "Mon".
        unix >= dayStartUnix && unix < dayStartUnix + 86400L -> formatted   // today
        unix >= dayStartUnix - 86400L && unix < dayStartUnix -> "Yest $formatted"
        else -> "${SimpleDateFormat("EEE", fmtLocale).format(Date(unix * 1000L))} $formatted"
    }
}

/** Runs the programme action for [programme] in the activity's lifecycle scope. */
fun showProgrammeDetails(
    activity: AppCompatActivity,
    channel: Channel,
    programme: EpgTimelineProgramme,
    unlockedCategories: () -> Set<String> = { emptySet() },
    showRecordingOptions: Boolean = false,
) {
    // Tied to the activity's lifecycle scope, so the launch is cancelled when the activity is
    // destroyed.
    activity.lifecycleScope.launch {
        ArchivePlaybackLauncher(
            activity, unlockedCategories, channel, programme,
            showRecordingOptions,
        ).launch()
    }
}

// Local midnight of today, in unix seconds.
fun currentDayStartUnix(): Long {
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = System.currentTimeMillis()
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    // Milliseconds are turned into seconds to match the unix-second values compared in formatDate.
    return calendar.timeInMillis / 1000L
}

// Candidate programme keys for a channel: its tvg-id, the raw tvg-id when it differs, and the archive key.
fun channelSearchTerms(rawTvgId: String?, channel: Channel): List<String> {
    val tvgId = channel.tvgId?.takeIf { it.isNotBlank() }
    // The raw id is dropped when blank or equal to the tvg-id. For example, tvg-id "abc" with raw
    // "abc" gives just ["abc"].
    val raw = rawTvgId?.takeIf { it.isNotBlank() && it != tvgId }
    val synthKey = if (tvgId == null && channel.tvArchive == 1)
        "archive:${channel.playlistId}:${channel.streamId}" else null
    // An archive channel with only a raw id gives [raw, archive key], and a channel with no keys
    // gives an empty list.
    return listOfNotNull(tvgId, raw, synthKey)
}
}
