/*
 * Gathers static helpers under the companion of an abstract base whose subclasses supply their own
 * item filtering. The largest path is HLS loading: fetchPlaylist gets text through fetchText,
 * parses it with parseHlsPlaylist (which uses parseAttributes and parseByteRange), and follows a
 * master playlist to one variant and an optional audio playlist. downloadSegment and
 * decryptSegment then fetch and decode single segments. Other helpers parse remote-config and
 * action-result JSON, build the fullscreen profile-switcher dialog, adjust TextView font metrics,
 * and convert or compare character case. The companion holds no fields, so each helper depends
 * only on its arguments and on whatever outside objects it reads, such as PlaybackState.
 */
package app.kotlin

import android.view.Gravity
import app.tracking.ProfileIntegrationsConfig
import app.dialog.DialogLifecycleObserver
import app.epg2.EpgSegment
import app.profile.AvatarDismissListener
import app.profile.InputBlockingLayout
import app.profile.ProfilePickerScreen
import app.remote.RemoteActionResult
import app.remoteconfig.RemoteConfigSnapshot
import app.host.HostActivity
import app.ui.AppearanceHelper
import app.ui.DialogHelper

import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Path
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextDirectionHeuristic
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.method.PasswordTransformationMethod
import android.transition.TransitionValues
import android.util.Log
import android.util.TypedValue
import android.view.ActionMode
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.ResourceManagerInternal
import androidx.core.content.res.ColorStateListInflaterCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.PrecomputedTextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.widget.TextViewCompat
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.work.Configuration
import androidx.work.impl.Processor
import androidx.work.impl.Scheduler
import androidx.work.impl.Schedulers
import androidx.work.impl.WorkDatabase
import androidx.work.impl.model.WorkSpec

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

import java.io.IOException
import java.net.URI
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.roundToInt

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ProfileAvatarStore
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.TimeWindow
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.ui.player.PlayerActivity
import tv.mitalin.iptv.ui.player.SharedPlayerActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import tv.mitalin.iptv.util.ArchiveItem
import tv.mitalin.iptv.util.DisplayHelper
import tv.mitalin.iptv.util.HlsAudioRendition
import tv.mitalin.iptv.util.HlsByteRange
import tv.mitalin.iptv.util.HlsInitSegment
import tv.mitalin.iptv.util.HlsKey
import tv.mitalin.iptv.util.HlsPlaylist
import tv.mitalin.iptv.util.HlsSegment
import tv.mitalin.iptv.util.HlsVariant
import tv.mitalin.iptv.util.MediaTarget
import tv.mitalin.iptv.util.SampleCollectingTrackOutput
import tv.mitalin.iptv.util.VolumeAudioProcessor
import tv.mitalin.iptv.util.PlaybackState

/**
 * Base type whose subclasses must supply filterItems; reset and release are empty hooks that
 * subclasses may override. The shared helpers live in the companion and need no instance.
 */
abstract class AppHelpers() {
    open fun reset() {
    }

    open fun release() {
    }

    abstract fun filterItems(query: String, items: List<*>): List<*>

    companion object {
        /** Binary search for the segment covering [position], else the next one, else the last one. */
        @JvmStatic
        internal fun findSegmentIndex(position: Long, segments: List<EpgSegment>): Int {
            // An empty list returns -1, so callers must check for that before indexing.
            if (segments.isEmpty()) {
                return -1
            }
            // Lower-bound search for the first segment whose end lies after position. The list
            // must be sorted by endUnix for the halving to be valid.
            var low = 0
            var high = segments.size
            while (low < high) {
                val mid = (low + high) ushr 1
                if (segments[mid].endUnix <= position) {
                    low = mid + 1
                } else {
                    high = mid
                }
            }
            // Any segment found here has endUnix greater than position, so it either covers
            // position or starts after it (the next segment across a gap). Example: with [0,10)
            // and [15,20), position 12 gives index 1.
            if (low < segments.size && segments[low].startUnix <= position && position < segments[low].endUnix
                || low < segments.size && segments[low].startUnix > position) {
                return low
            }
            // Reached only when position is at or past every segment's end. With [0,10) and
            // [10,20), position 25 ends with low == 2 == size, so it returns the last index, 1.
            return segments.size - 1
        }

        @JvmStatic
        fun isWhitespaceChar(value: Char): Boolean {
            // True for Java whitespace and also for Unicode space characters such as the no-break
            // space, which isWhitespace alone rejects.
            return Character.isWhitespace(value) || Character.isSpaceChar(value)
        }

        @JvmStatic
        fun createPlayerIntent(context: Context): Intent {
            // Uses the shared player screen only while the earlier player view is still attached
            // and belongs to this same context. In any other case a plain PlayerActivity is
            // opened.
            val view = PlaybackState.previousViewRef?.get()
            val usePreviewMode = view != null && view.container.isAttachedToWindow && view.playerView.context === context
            val targetClass = if (usePreviewMode) SharedPlayerActivity::class.java else PlayerActivity::class.java
            return Intent(context, targetClass).apply {
                // Launches from the sports hub carry a flag telling the player to release when it
                // finishes.
                if (context is SportsHubActivity) {
                    putExtra("extra_release_on_finish", true)
                }
            }
        }

        @JvmStatic
        fun parseTimeToMinutes(time: String): Int? {
            if (!Regex("").matches(time)) return null
            val parts = time.split(*charArrayOf())
            // Both parts must hold integers, and the split must give at least two parts. Example:
            // hours 7 and minutes 30 give 7*60+30 = 450.
            val hours = parts[0].toInt()
            val minutes = parts[1].toInt()
            return hours * 60 + minutes
        }

        @JvmStatic
        fun parseRemoteConfig(json: String): RemoteConfigSnapshot? {
            // Malformed JSON and any other exception thrown inside the block become a null result.
            // The inner return null statements exit the whole function directly, because
            // runCatching is inline.
            return runCatching {
                val element = JsonParser.parseString(json)
                if (!element.isJsonObject) {
                    return null
                }
                val root = element.asJsonObject
                // A missing or non-numeric schemaVersion rejects the whole snapshot. The value
                // comes from readLong, so 2.7 is read as 2.
                val schemaVersionValue = readLong(root, "schemaVersion") ?: return null
                val schemaVersion = schemaVersionValue.toInt()
                if (schemaVersion < 1) {
                    return null
                }
                val version = readLong(root, "version") ?: 0L
                // Zero or negative refresh intervals count as absent (null), leaving the interval
                // to the caller's default.
                val minRefreshSeconds = readLong(root, "minRefreshSeconds")?.takeIf { it > 0L }
                val flags = HashMap<String, Boolean>()
                val flagsObject = root.get("flags")?.takeIf { it.isJsonObject }?.asJsonObject
                if (flagsObject != null) {
                    for ((key, value) in flagsObject.entrySet()) {
                        // Only true/false primitives become flags. Strings such as "true" and
                        // numbers are dropped without error.
                        if (value.isJsonPrimitive && value.asJsonPrimitive.isBoolean) {
                            flags[key] = value.asBoolean
                        }
                    }
                }
                val values = HashMap<String, JsonPrimitive>()
                val valuesObject = root.get("values")?.takeIf { it.isJsonObject }?.asJsonObject
                if (valuesObject != null) {
                    for ((key, value) in valuesObject.entrySet()) {
                        // Any primitive is kept (string, number or boolean); nested objects,
                        // arrays and JSON null are skipped.
                        if (value.isJsonPrimitive) {
                            values[key] = value.asJsonPrimitive
                        }
                    }
                }
                RemoteConfigSnapshot(schemaVersion, version, minRefreshSeconds, flags, values)
            }.getOrNull()
        }

        @JvmStatic
        fun parseHlsPlaylist(content: String): HlsPlaylist {
            // Lines are stripped of carriage returns, trimmed and freed of blanks before any tag
            // matching, so CRLF playlists parse the same as LF ones.
            val lines = content.removePrefix("")
                .lines()
                .map { it.replace("\r", "").trim() }
                .filter { it.isNotBlank() }

            require(lines.firstOrNull() == "") { "Not an HLS playlist" }

            val isMaster = lines.any { it.startsWith("") }
            if (isMaster) {
                // Collects only the media entries whose TYPE is AUDIO. A missing GROUP-ID becomes
                // an empty group name.
                val audioRenditions = lines.mapNotNull { line ->
                    if (!line.startsWith("")) return@mapNotNull null
                    parseAttributes(line).takeIf { it["TYPE"] == "AUDIO" }
                }.map { attrs ->
                    HlsAudioRendition(
                        group = attrs["GROUP-ID"].orEmpty(),
                        uri = attrs["URI"],
                        isDefault = attrs["DEFAULT"] == "YES",
                        autoSelect = attrs["AUTOSELECT"] == "YES"
                    )
                }
                // Only groups in which at least one rendition has its own URI count as separate
                // audio, so a variant whose group is not in this set is treated as carrying its
                // audio inline.
                val audioGroups = audioRenditions.filter { it.uri != null }.map { it.group }.toSet()

                val variants = mutableListOf<HlsVariant>()
                var pendingAttrs: Map<String, String>? = null
                for (line in lines) {
                    when {
                        line.startsWith("") -> {
                            pendingAttrs = parseAttributes(line)
                        }
                        // A URI line uses up the attributes held in pendingAttrs and becomes one
                        // variant. A missing or non-numeric BANDWIDTH becomes 0. Clearing
                        // pendingAttrs stops a second URI line from reusing the same attributes.
                        !line.startsWith("#") && pendingAttrs != null -> {
                            val bandwidth = pendingAttrs["BANDWIDTH"]?.toIntOrNull() ?: 0
                            val hasAudioGroup = pendingAttrs["AUDIO"] in audioGroups
                            variants += HlsVariant(line, bandwidth, hasAudioGroup, pendingAttrs["AUDIO"])
                            pendingAttrs = null
                        }
                        line.startsWith("#") -> Unit
                        else -> pendingAttrs = null
                    }
                }
                // A master result has no segments or target duration; callers read only variants
                // and audioRenditions from it.
                return HlsPlaylist(
                    isMaster = true,
                    variants = variants,
                    targetDurationSeconds = 0,
                    segments = emptyList(),
                    ended = false,
                    startSequence = null,
                    audioRenditions = audioRenditions
                )
            }

            // State for the media-playlist pass. Key, init section, pending duration and byte
            // range are carried forward and attached to the next segment URI line, so tag order in
            // the playlist decides which segment each one applies to.
            val segments = mutableListOf<HlsSegment>()
            var targetDuration = 0
            var mediaSequence = 0L
            var discontinuitySequence = 0L
            var endList = false
            var currentKey: HlsKey? = null
            var currentInit: HlsInitSegment? = null
            var pendingDuration: Double? = null
            var segmentRange: String? = null
            var previousSegmentUri: String? = null
            var discontinuityStartTime: Long? = null

            lines.forEach { line ->
                when {
                    line.startsWith("#EXT-X-TARGETDURATION:") -> {
                        // A malformed number here throws NumberFormatException, which aborts the
                        // whole parse.
                        targetDuration = line.substringAfter(':').toInt()
                    }
                    line.startsWith("#EXT-X-MEDIA-SEQUENCE:") -> {
                        mediaSequence = line.substringAfter(':').toLong()
                    }
                    line.startsWith("#EXT-X-DISCONTINUITY-SEQUENCE:") -> {
                        discontinuitySequence = line.substringAfter(':').toLong()
                    }
                    line == "#EXT-X-DISCONTINUITY" -> {
                        // Each discontinuity marker bumps the counter, so every later segment
                        // carries the new value.
                        discontinuitySequence++
                    }
                    line == "#EXT-X-ENDLIST" -> endList = true
                    line.startsWith("#EXT-X-PROGRAM-DATE-TIME:") -> {
                        val raw = line.substringAfter(':')
                        val match = Regex("").matchEntire(raw)
                            ?: throw IllegalArgumentException("Invalid HLS programme timestamp")
                        // A new strict UTC formatter is built for each tag. The zone offset is
                        // applied by hand below, not by the formatter.
                        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                            timeZone = TimeZone.getTimeZone("UTC")
                            isLenient = false
                        }
                        val zone = match.groupValues[3]
                        // Zone offset in seconds
                        val offsetSeconds = if (zone == "") {
                            0
                        } else {
                            // Example: zone +05:30 gives digits 0530, so minutes = 5*60 = 300 and
                            // totalSeconds = (30+300)*60 = 19800. A leading minus makes it -19800.
                            val digits = zone.drop(1).replace(":", "")
                            val minutes = digits.take(2).toInt() * 60
                            val totalSeconds = (digits.takeLast(2).toInt() + minutes) * 60
                            (if (zone[0] == '-') -1 else 1) * totalSeconds
                        }
                        // Epoch milliseconds for the whole-second part are scaled to microseconds.
                        // The fraction group is padded or cut to six digits, so fraction 5 adds
                        // 500000 µs. The zone offset is then subtracted to get UTC.
                        val timestamp = formatter.parse(match.groupValues[1])!!.time
                        val micros = 1000 * timestamp
                        // Microseconds since the epoch
                        discontinuityStartTime = match.groupValues[2].padEnd(6, '0').take(6).toLong() + micros -
                            offsetSeconds * 1_000_000L
                    }
                    line.startsWith("") -> {
                        val attrs = parseAttributes(line)
                        val method = attrs["METHOD"] ?: throw IllegalArgumentException("Missing encryption method")
                        // METHOD=NONE clears the current key, so later segments are treated as
                        // clear. Segments listed before this tag keep the key they already
                        // captured.
                        currentKey = if (method == "NONE") {
                            null
                        } else {
                            HlsKey(
                                method = method,
                                uri = attrs["URI"],
                                iv = attrs[""]?.let { raw ->
                                    val hex = raw.removePrefix("").removePrefix("")
                                    // The IV must be 1 to 32 hex digits. It is left-padded to 32
                                    // digits and read as 16 bytes, so the value 1 becomes fifteen
                                    // zero bytes followed by 0x01.
                                    require(hex.length in 1..32 && hex.all { it.digitToIntOrNull(16) != null }) {
                                        "Invalid AES IV"
                                    }
                                    val padded = hex.padStart(32, '0')
                                    ByteArray(16).also { output ->
                                        for (index in output.indices) {
                                            output[index] = padded.substring(index * 2, index * 2 + 2).toInt(16).toByte()
                                        }
                                    }
                                },
                                format = attrs["KEYFORMAT"] ?: "identity"
                            )
                        }
                    }
                    line.startsWith("") -> {
                        val attrs = parseAttributes(line)
                        val uri = attrs["URI"] ?: throw IllegalArgumentException("Missing init URI")
                        // A BYTERANGE without an offset continues from the previous init section,
                        // but only when that section had the same URI.
                        val range = attrs["BYTERANGE"]?.let { parseByteRange(it, currentInit?.takeIf { init -> init.uri == uri }?.range) }
                        // Every later segment captures this init section together with the key in
                        // force now.
                        currentInit = HlsInitSegment(uri, range, currentKey)
                    }
                    line.startsWith("#EXT-X-BYTERANGE:") -> {
                        segmentRange = line.substringAfter(':')
                    }
                    line.startsWith("#EXTINF:") -> {
                        // Only the number before the first comma is kept, so the EXTINF title is
                        // ignored. For example, 6.006,Title gives 6.006 seconds.
                        pendingDuration = line.substringAfter(':').substringBefore(',').toDouble()
                    }
                    // A URI line with no pending EXTINF is ignored, so a stray URI never becomes a
                    // segment.
                    !line.startsWith("#") && pendingDuration != null -> {
                        val duration = pendingDuration ?: return@forEach
                        // A range with no offset continues from the previous segment, but only
                        // when that segment used the same URI. Otherwise parseByteRange throws.
                        val byteRange = segmentRange?.let { rawRange ->
                            parseByteRange(
                                rawRange,
                                if (previousSegmentUri == line) segments.lastOrNull()?.range else null
                            )
                        }
                        segments += HlsSegment(
                            uri = line,
                            durationSeconds = duration,
                            sequence = segments.size + mediaSequence,
                            key = currentKey,
                            init = currentInit,
                            range = byteRange,
                            discontinuity = discontinuitySequence,
                            programDateTimeUs = discontinuityStartTime
                        )
                        // Moves the programme clock forward by this segment's length, so a segment
                        // of 6.006 s adds 6,006,000 µs to the next one's timestamp. The clock
                        // stays null until a PROGRAM-DATE-TIME tag appears.
                        discontinuityStartTime = discontinuityStartTime?.plus((1_000_000 * duration).toLong())
                        previousSegmentUri = line
                        pendingDuration = null
                        segmentRange = null
                    }
                }
            }

            // initUri reports only the last init section seen. Each segment keeps its own init in
            // its init field.
            return HlsPlaylist(
                isMaster = false,
                variants = emptyList<HlsVariant>(),
                targetDurationSeconds = targetDuration,
                segments = segments,
                ended = endList,
                startSequence = mediaSequence,
                initUri = currentInit?.uri
            )
        }

        @JvmStatic
        fun parseByteRange(raw: String, previous: HlsByteRange?): HlsByteRange {
            val parts = raw.split(*charArrayOf(), limit = 2)
            // A length that is not numeric throws NumberFormatException.
            val length = parts[0].toLong()
            val offset = if (parts.size == 2) {
                parts[1].toLong()
            } else {
                // An implicit offset continues where the previous range ended. Example: previous
                // 1000 bytes at 0 gives offset 1000. Math.addExact throws ArithmeticException if
                // the sum overflows a Long.
                previous?.let { Math.addExact(it.offset, it.length) }
                    ?: throw IllegalArgumentException("Missing byte range offset")
            }
            // Rejects zero or negative lengths, negative offsets, and ranges whose last byte would
            // overflow a Long.
            require(length > 0L && offset >= 0L && offset <= Long.MAX_VALUE - length) { "Invalid byte range" }
            return HlsByteRange(length, offset)
        }

        @JvmStatic
        fun readLong(obj: JsonObject, key: String): Long? {
            val element = obj.get(key)
            if (element != null && element.isJsonPrimitive && element.asJsonPrimitive.isNumber) {
                // Reading through BigDecimal lets fractional JSON numbers through: toLong drops
                // the fraction, so 3.9 becomes 3. Non-numeric or missing keys return null.
                return runCatching { element.asJsonPrimitive.asBigDecimal.toLong() }.getOrNull()
            }
            return null
        }

        @JvmStatic
        fun View.setViewTag(tag: Any?) {
            // The tag is stored under this resource id key, not as the view's plain tag, so it
            // does not replace getTag().
            setTag(R.id.view_tree_on_back_pressed_dispatcher_owner, tag)
        }

        @JvmStatic
        fun setFontPaddingTop(view: TextView, lineHeight: Int) {
            val paint = view.paint
            require(lineHeight >= 0)
            // API 28 and later set the first-baseline distance directly. Older versions fake it
            // through top padding.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                view.firstBaselineToTopHeight = lineHeight
            } else {
                val metrics = paint.fontMetricsInt
                // With font padding on, the font's top metric sets where the first line's box
                // starts; without it, the ascent does. Both are negative.
                val fontPadding = if (view.includeFontPadding) metrics.top else metrics.ascent
                // Example: lineHeight 20 with an ascent of -15 gives a top padding of 5. Values no
                // larger than the metric's magnitude leave the padding as it is.
                if (lineHeight > abs(fontPadding)) {
                    view.setPadding(
                        view.paddingLeft,
                        lineHeight + fontPadding,
                        view.paddingRight,
                        view.paddingBottom
                    )
                }
            }
        }

        @JvmStatic
        fun setFontPaddingBottom(view: TextView, lineHeight: Int) {
            val paint = view.paint
            require(lineHeight >= 0)
            val metrics = paint.fontMetricsInt
            // bottom and descent are positive, so lineHeight 10 with descent 4 gives a bottom
            // padding of 6.
            val fontPadding = if (view.includeFontPadding) metrics.bottom else metrics.descent
            if (lineHeight > abs(fontPadding)) {
                view.setPadding(
                    view.paddingLeft,
                    view.paddingTop,
                    view.paddingRight,
                    lineHeight - fontPadding
                )
            }
        }

        @JvmStatic
        fun setFontLineSpacing(view: TextView, lineHeight: Int) {
            val paint = view.paint
            require(lineHeight >= 0)
            // Passing null returns the font's recommended line height in pixels.
            val metrics = paint.getFontMetricsInt(null)
            if (lineHeight != metrics) {
                // Only the difference is added. A font line of 19 px and a target of 24 add 5 px
                // per line with the multiplier left at 1.
                val extraPadding = (lineHeight - metrics).toFloat()
                view.setLineSpacing(extraPadding, 1f)
            }
        }

        @JvmStatic
        fun showProfileSwitcher(activity: HostActivity, view: String?, channels: Function1<Any?, Any?>?, onAvatarUpdated: () -> Unit) {
            // Does nothing for an activity that is finishing or already destroyed, because a
            // dialog cannot be shown on it.
            if (activity.isFinishing || activity.isDestroyed) return
            val entitlementManager = EntitlementManager(activity)
            // Without a valid entitlement, the upsell is shown in place of the picker.
            if (!entitlementManager.isEntitlementValid()) {
                DialogHelper.showPremiumUpsell(activity, "Multiple Profiles")
                return
            }
            val repository = ProfileRepository(activity)
            val profiles = repository.profiles.size
            // With one profile or none, there is nothing to switch to, so no dialog is built.
            if (profiles <= 1) return
            // The focused view is captured before the dialog takes focus, so the dismiss listener
            // can hand it back.
            val focusedView = activity.currentFocus
            // transientRef and blockingRef are shared mutable flags. The picker screens, the
            // blocking layout and the dismiss listener all read and write the same instances.
            val transientRef = Ref.BooleanRef()
            val blockingRef = Ref.BooleanRef()
            val density = activity.resources.displayMetrics.density
            val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            dialog.requestWindowFeature(1)
            dialog.window?.apply {
                val bgColor = AppearanceHelper.resolveColorWithFallback(activity, R.attr.themePage, Color.parseColor("#0E131D"))
                val backgroundColor = bgColor
                setBackgroundDrawable(GradientDrawable().apply { setColor(backgroundColor) })
            }
            // Hide the system bars when not running on a TV.
            if (!DisplayHelper.isTelevision(activity)) {
                dialog.window?.let {
                    WindowInsetsControllerCompat(it, it.decorView).apply {
                        hide(WindowInsetsCompat.Type.systemBars())
                        systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    }
                }
            }
            val container = InputBlockingLayout(activity, blockingRef)
            container.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            val gradientColors = intArrayOf(AppearanceHelper.resolveColorWithFallback(activity, R.attr.themeSurfaceRaised,
                    Color.parseColor("#161921")), AppearanceHelper.resolveColorWithFallback(activity, R.attr.themeWindow,
                    Color.parseColor("#0A0D14")))
            container.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors)
            container.isFocusable = false
            // Dismiss on a backdrop click.
            if (!DisplayHelper.isTelevision(activity)) {
                // Backdrop taps close the dialog only while no screen has set blockingRef, so
                // input on a PIN prompt or during a save does not dismiss it.
                container.setOnClickListener { if (!blockingRef.element) dialog.dismiss() }
            }
            val parentalControl = ParentalControl(activity)
            val avatarStore = ProfileAvatarStore(activity)
            // Self-referential ref so each screen can rebuild the picker.
            val showScreenRef = Ref.ObjectRef<Any?>()
            val refreshing = Ref.BooleanRef()
            // The picker receives its own reference through showScreenRef so later screens can
            // call it again to rebuild the list. The element must be set before the first invoke.
            val showScreen = ProfilePickerScreen(container, repository, parentalControl, activity, density, blockingRef,
                    dialog, transientRef, onAvatarUpdated, { profileId: String -> channels?.invoke(profileId) }, view, showScreenRef, avatarStore, refreshing)
            showScreenRef.element = showScreen
            // null asks for the first picker screen.
            showScreen.invoke(null)
            // Ties the dialog to the activity's lifecycle through the observer.
            activity.lifecycle.addObserver(DialogLifecycleObserver(dialog, 1))
            dialog.setOnDismissListener(AvatarDismissListener(transientRef, activity, focusedView, refreshing,
                    onAvatarUpdated))
            // The content view is set and the dialog shown only after every listener is attached.
            dialog.setContentView(container)
            dialog.show()
        }

        @JvmStatic
        fun createTextButton(context: Context, label: String, listener: () -> Unit): TextView {
            val action = TextView(context).apply {
                text = label
                textSize = 15f
                // -1 is the ARGB int for opaque white.
                setTextColor(-1)
                gravity = Gravity.CENTER_VERTICAL
                isFocusable = true
                isClickable = true
                // The 12 dp side padding goes through dpToPx, which truncates. At density 2.625
                // this gives 31 px.
                setPadding(dpToPx(context, 12), 0, dpToPx(context, 12), 0)
                setBackgroundResource(R.drawable.bg_focus_row)
                setOnClickListener { listener.invoke() }
            }
            return action
        }

        @JvmStatic
        fun scaleToPixels(value: Float, rounded: Int): Int {
            // Rounds to the nearest integer with halves rounded up, so a factor of 1.5 on 3 gives
            // 5.
            return (rounded * value).roundToInt()
        }

        @JvmStatic
        fun dpToPx(context: Context, value: Int): Int {
            // Truncates toward zero, so fractional pixels are lost and results can differ by one
            // from scaleToPixels.
            return (value * context.resources.displayMetrics.density).toInt()
        }

        /** Rethrows the exception a failed coroutine step resumed with (kotlin's throwOnFailure). */
        @Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
        @JvmStatic
        fun throwIfFailure(result: Any?) {
            if (result is Result.Failure) throw result.exception
        }

        @JvmStatic
        fun titleCaseCharDefault(value: Char): String {
            // Letters whose uppercase is several characters become a capital followed by
            // lowercase. For example, ß uppercases to SS and is returned as Ss.
            val upper = value.toString().uppercase()
            return if (upper.length > 1) {
                // This one character's multi-character uppercase is returned unchanged, not
                // mixed-case.
                if (value == 'ŉ') upper
                else upper[0] + upper.substring(1).lowercase(Locale.ROOT)
            } else {
                value.titlecaseChar().toString()
            }
        }

        @JvmStatic
        fun titleCaseChar(char: Char, locale: Locale): String {
            // The uppercase is taken in the given locale and then compared with the root-locale
            // uppercase to choose a form.
            val upper = char.toString().uppercase(locale)
            if (upper.length > 1) {
                if (char != 'ŉ') {
                    return upper[0] + upper.substring(1).lowercase(Locale.ROOT)
                }
            } else if (upper == char.toString().uppercase(Locale.ROOT)) {
                return char.titlecaseChar().toString()
            }
            // Reached when the locale's uppercase differs from the root one: in Turkish, i gives
            // İ, not I. It is also reached for the single multi-character case excluded above.
            return upper
        }

        @JvmStatic
        fun toLowerCaseAscii(value: String): String {
            val length = value.length
            var index = 0
            // Returns the original instance when no A to Z letter occurs. A copy is made only from
            // the first uppercase letter onward.
            while (index < length) {
                val current = value[index]
                if (current >= 'A' && current <= 'Z') {
                    val chars = value.toCharArray()
                    while (index < length) {
                        val c = chars[index]
                        if (c >= 'A' && c <= 'Z') {
                            // Flipping bit 0x20 moves an ASCII letter between cases, for example A
                            // (65) to a (97). Non-ASCII letters are left unchanged.
                            chars[index] = (c.code xor 0x20).toChar()
                        }
                        index++
                    }
                    return String(chars)
                }
                index++
            }
            return value
        }

        @JvmStatic
        fun toUpperCaseAscii(value: String): String {
            val length = value.length
            var index = 0
            // Same scan-then-copy approach as toLowerCaseAscii, flipping only a to z.
            while (index < length) {
                val current = value[index]
                if (current >= 'a' && current <= 'z') {
                    val chars = value.toCharArray()
                    while (index < length) {
                        val c = chars[index]
                        if (c >= 'a' && c <= 'z') {
                            chars[index] = (c.code xor 0x20).toChar()
                        }
                        index++
                    }
                    return String(chars)
                }
                index++
            }
            return value
        }

        @JvmStatic
        fun unwrapActionModeCallback(callback: ActionMode.Callback?): ActionMode.Callback? {
            return TextViewCompat.unwrapCustomSelectionActionModeCallback(callback)
        }

        @JvmStatic
        fun wrapActionModeCallback(callback: ActionMode.Callback?, view: TextView): ActionMode.Callback? {
            return TextViewCompat.wrapCustomSelectionActionModeCallback(view, callback)
        }

        @JvmStatic
        fun <E> createChannel(capacity: Int = 0, onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND): Channel<E> {
            // The defaults give a rendezvous channel, where a send suspends until a receiver takes
            // the value.
            return Channel(capacity, onBufferOverflow)
        }

        @JvmStatic
        fun appendPlaceholders(builder: StringBuilder, count: Int) {
            // count 3 appends ?,?,?. A count of zero or less appends nothing, so the caller must
            // handle an empty list.
            for (i in 0..<count) {
                builder.append("?")
                if (i < count - 1) {
                    builder.append(",")
                }
            }
        }

        @JvmStatic
        fun parseAttributes(line: String): LinkedHashMap<String, String> {
            // Attributes are read from after the first colon only, so the tag name never becomes a
            // key.
            val payload = line.substringAfter(':')

            return LinkedHashMap<String, String>().apply {
                // Keys are uppercased so lookups such as URI or BANDWIDTH ignore case. Values lose
                // surrounding spaces and double quotes. If a key repeats, the later value replaces
                // the earlier one, and the map keeps the order in which keys first appeared.
                Regex("").findAll(payload).forEach { match ->
                    put(
                        match.groupValues[1].uppercase(Locale.ROOT),
                        match.groupValues[2].trim().trim('"')
                    )
                }
            }
        }

        @JvmStatic
        fun requireNotNull(value: Any?, message: String) {
            if (value == null) {
                // Throws NullPointerException with the caller's message, not
                // IllegalArgumentException.
                throw NullPointerException(message)
            }
        }

        @JvmStatic
        fun checkRadix(radix: Int) {
            // 2 to 36 is the range Java's radix-based number parsing accepts.
            require(radix in IntRange(2, 36)) { "radix $radix was not in valid range ${IntRange(2, 36)}" }
        }

        @JvmStatic
        fun isTimeInWindow(currentMinutes: Int, window: TimeWindow, window1: TimeWindow): Boolean {
            // If any of the four time strings fails to parse, the result is false and neither
            // window applies.
            val startMinutes = parseTimeToMinutes(window.start) ?: return false
            val endMinutes = parseTimeToMinutes(window.end) ?: return false
            val secondStartMinutes = parseTimeToMinutes(window1.start) ?: return false
            val secondEndMinutes = parseTimeToMinutes(window1.end) ?: return false
            // A start before the end means the half-open range start to end. Example: 22:00 to
            // 23:00 matches minutes 1320 to 1379. Equal start and end match nothing.
            val inNormalWindow = if (startMinutes < endMinutes) {
                currentMinutes in startMinutes until endMinutes
            } else {
                // When the first window's start is after its end, only the part from start until
                // midnight counts here.
                startMinutes > endMinutes && currentMinutes >= startMinutes
            }
            // The second window adds only its after-midnight part, and only when it crosses
            // midnight. Example: 22:00 to 06:00 matches 05:00 (300) but not 23:00 from here.
            val inWrappedWindow = secondStartMinutes > secondEndMinutes && currentMinutes < secondEndMinutes
            return inNormalWindow || inWrappedWindow
        }

        /** Boxes [exception] as a failed coroutine result (kotlin's createFailure). */
        @Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
        @JvmStatic
        fun wrapFailure(exception: Throwable): Any {
            return kotlin.createFailure(exception)
        }

        @JvmStatic
        fun <T : RoomDatabase> databaseBuilder(context: Context, klass: Class<T>, name: String): RoomDatabase.Builder<T> {
            // Only forwards to Room; callers still add migrations and call build.
            return Room.databaseBuilder(context, klass, name)
        }

        /**
         * Reads a profile's tracking integrations (Trakt, Simkl, MDBList) from the JSON the account
         * server and IntegrationsStore keep them in; absent services keep their defaults.
         */
        @JvmStatic
        fun parseSyncSettings(json: JsonObject): ProfileIntegrationsConfig =
            Gson().fromJson(json, ProfileIntegrationsConfig::class.java)

        @JvmStatic
        fun <T, K> eachCount(grouping: Grouping<T, K>): Map<K, Int> {
            // A mutable IntRef is kept per key while counting, so each increment changes the
            // holder in place rather than boxing a new Integer.
            val counts = LinkedHashMap<K, Any?>()
            val iterator = grouping.sourceIterator()
            while (iterator.hasNext()) {
                val key = grouping.keyOf(iterator.next())
                var counter = counts[key]
                // containsKey separates a new key from one already present, so a null key is still
                // counted correctly.
                if (counter == null && !counts.containsKey(key)) {
                    counter = Ref.IntRef()
                }
                val intRef = counter as Ref.IntRef
                intRef.element++
                counts[key] = intRef
            }
            // A second pass swaps each holder for its plain Int. Keys come out in first-seen
            // order: a, b, a gives a=2, b=1.
            for (entry in counts.entries) {
                entry.setValue((entry.value as Ref.IntRef).element)
            }
            @Suppress("UNCHECKED_CAST")
            return counts as Map<K, Int>
        }

        @JvmStatic
        fun createQrBitmap(size: Int, text: String): Bitmap? {
            return try {
                val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
                // The matrix is read cell by cell into a row-major pixel array, one pixel per
                // module at the requested size.
                val pixels = IntArray(size * size)
                for (y in 0..<size) {
                    for (x in 0..<size) {
                        // -16777216 is opaque black (0xFF000000) and -1 is opaque white.
                        pixels[y * size + x] = if (matrix.get(x, y)) -16777216 else -1
                    }
                }
                Bitmap.createBitmap(pixels, size, size, Bitmap.Config.RGB_565)
            } catch (e: Exception) {
                null
            }
        }

        @JvmStatic
        fun equalsIgnoreCaseChar(
            current: Char,
            other: Char,
            ignoreCase: Boolean
        ): Boolean {
            if (current == other) return true
            if (!ignoreCase) return false
            val upper1 = current.uppercaseChar()
            val upper2 = other.uppercaseChar()
            // The lowercase check after uppercasing catches characters whose uppercase forms
            // differ but which fold to the same lowercase.
            return upper1 == upper2 || Character.toLowerCase(upper1) == Character.toLowerCase(upper2)
        }

        @JvmStatic
        fun equalsIgnoreCaseAscii(first: String, second: String): Boolean {
            val length = first.length
            if (first === second) {
                return true
            }
            // Strings of different length can never match, because only ASCII letters may differ,
            // and only in case.
            if (length != second.length) {
                return false
            }
            for (i in 0 until length) {
                val c1 = first[i]
                val c2 = second[i]
                if (c1 != c2) {
                    // Offset from 'a' after folding ASCII case; only letters may differ in case
                    val folded = ((c1.code or 0x20) - 97).toChar()
                    // Example: A and a both give 0 and match. For a non-letter such as 1, the
                    // subtraction goes below zero and wraps to a large char, so it fails the
                    // less-than-26 test and returns false.
                    if (folded >= '\u001a' || folded != ((c2.code or 0x20) - 97).toChar()) {
                        return false
                    }
                }
            }
            return true
        }

        @JvmStatic
        fun parseActionResult(statusCode: Int, json: JSONObject): RemoteActionResult {
            // When the JSON lacks this flag, success follows the HTTP status: any 2xx code counts
            // as success.
            val success = json.optBoolean("", statusCode in 200..299)
            val errorCode = json.optString("errorCode", "")
            val message = json.optString("message", "")
            // Blank or missing strings become null, so callers test nullness and never test for
            // empty strings.
            val pinNonce = json.optString("pinNonce", "").takeIf { !it.isBlank() }
            // A missing value reads as 0 seconds of PIN lock.
            val pinLockSecondsRemaining = json.optLong("pinLockSecondsRemaining", 0L)
            val activeProfile = json.optString("activeProfile", "").takeIf { !it.isBlank() }
            val targetProfile = json.optString("targetProfile", "").takeIf { !it.isBlank() }
            return RemoteActionResult(statusCode, success, errorCode, message, pinNonce, pinLockSecondsRemaining,
                    activeProfile, targetProfile)
        }

        @JvmStatic
        fun copyCalendar(calendar: Calendar?, locale: Locale): Calendar {
            // A null calendar gives a fresh calendar at the current time.
            if (calendar == null) {
                return Calendar.getInstance(locale)
            }
            val timeInMillis = calendar.timeInMillis
            // Only the instant is copied. The new calendar uses the default time zone and the
            // given locale, so field values can differ from the source's if its zone differs.
            val instance = Calendar.getInstance(locale)
            instance.timeInMillis = timeInMillis
            return instance
        }

        @JvmStatic
        fun getColorStateListCompat(context: Context, resourceId: Int): ColorStateList? {
            // Resolves theme attributes through the context's theme, which the plain resources
            // lookup alone would not do.
            return ResourcesCompat.getColorStateList(context.resources, resourceId, context.theme)
        }

        @JvmStatic
        fun getDrawableCompat(context: Context, resourceId: Int): Drawable? {
            // Loads through AppCompat's resource manager.
            return ResourceManagerInternal.get().getDrawable(context, resourceId)
        }

        @JvmStatic
        fun getEmojiConsistencySet(): Set<*> {
            try {
                // The platform class is looked up reflectively, so on devices without it the call
                // throws and the empty set is returned.
                val result = Class.forName("android.text.EmojiConsistency").getMethod("getEmojiConsistencySet")
                    .invoke(null) ?: return Collections.EMPTY_SET
                val set = result as Set<*>
                // Every element must be an IntArray. A single other element makes the whole result
                // an empty set.
                for (item in set) {
                    if (item !is IntArray) {
                        return Collections.EMPTY_SET
                    }
                }
                return set
            } catch (e: Throwable) {
                return Collections.EMPTY_SET
            }
        }

        @JvmStatic
        fun getTextMetricsParams(textView: AppCompatTextView): PrecomputedTextCompat.Params {
            return TextViewCompat.getTextMetricsParams(textView)
        }


        @JvmStatic
        fun applyDimension(context: Context, unit: Int, value: Int): Float {
            // unit is one of TypedValue's COMPLEX_UNIT constants. The result is an unrounded float
            // in pixels.
            return TypedValue.applyDimension(unit, value.toFloat(), context.resources.displayMetrics)
        }

        /** Audio boost label: "Off" for no boost, else the gain such as "+6 dB". */
        @JvmStatic
        fun formatGainLabel(gainDb: Int): String {
            // Zero and negative gains both read as Off.
            return if (gainDb <= 0) "Off" else "+$gainDb dB"
        }

        /** The preset boost level closest to [gainDb]; the lower one wins a tie. */
        @JvmStatic
        fun nearestAllowedValue(gainDb: Int): Int {
            // presetLevels must not be empty, because minBy throws NoSuchElementException on an
            // empty collection.
            return VolumeAudioProcessor.presetLevels.minBy { abs(it - gainDb) }
        }

        @JvmStatic
        fun showMessage(context: Context, message: String) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }

        /** How far the player is behind the live edge, 0 when the stream reports no live offset. */
        @JvmStatic
        fun getLiveLatencyMs(player: Player): Long {
            val offset = player.currentLiveOffset
            // An unknown offset, which is common for non-live streams, is reported as zero
            // latency.
            return if (offset == C.TIME_UNSET) 0L else offset
        }

        /**
         * The playback window of [programme]: basePositionMs is how far into the programme the
         * player is now, durationMs the programme's length. Null when the programme has no length
         * or the player is not inside it yet.
         */
        @JvmStatic
        fun createProgrammeWindow(programme: EpgTimelineProgramme, archive: ArchiveItem?, positionMs: Long,
                liveLatencyMs: Long, nowMs: Long): ArchiveItem? {
            // Example: startUnix 1000 and endUnix 4600 give a duration of 3,600,000 ms.
            val durationMs = (programme.endUnix - programme.startUnix) * 1000
            if (durationMs <= 0L) return null
            // An archive stream starts at its own base position; live playback trails the wall
            // clock by the live latency.
            val offsetMs = if (archive != null) {
                // Example: archive base 60,000 ms plus player position 30,000 ms gives an offset
                // of 90,000 ms into the programme.
                archive.basePositionMs + positionMs
            } else {
                // Example: now 2,000,000 ms, latency 5,000 ms and a start of 1,000,000 ms give an
                // offset of 995,000 ms.
                nowMs - liveLatencyMs - programme.startUnix * 1000
            }
            if (offsetMs < 0L) return null
            // Without an archive, the window has no channel and is marked as coming from live
            // playback.
            return ArchiveItem(programme, archive?.channel, offsetMs, durationMs, archive?.fromLive ?: true)
        }

        /**
         * Loads the HLS playlist at [url]. A master playlist resolves to its highest-bandwidth
         * variant, with the default audio rendition of that variant's group when the audio is
         * separate.
         */
        @JvmStatic
        fun fetchPlaylist(client: OkHttpClient, url: String, agent: String): MediaTarget {
            // Relative URIs below are resolved against the URL reached after redirects, not the
            // one requested.
            val (finalUrl, text) = fetchText(client, url, agent)
            val playlist = parseHlsPlaylist(text)
            if (!playlist.isMaster) return MediaTarget(finalUrl, playlist, null)
            // When bandwidths tie, the first variant in playlist order wins.
            val variant = playlist.variants.filterIsInstance<HlsVariant>().maxByOrNull { it.bandwidth }
                ?: throw IOException("HLS master playlist has no variants")
            val audio = if (variant.externalAudio) {
                // Takes the group's default rendition, or else its first one with a URI. If the
                // group has none, audio is null.
                playlist.audioRenditions.filter { it.group == variant.audioGroup && it.uri != null }
                    .let { renditions -> renditions.firstOrNull { it.isDefault } ?: renditions.firstOrNull() }
                    ?.let { fetchPlaylist(client, URI(finalUrl).resolve(it.uri!!).toString(), agent) }
            } else {
                null
            }
            // The variant is fetched recursively, so if it were itself a master playlist it would
            // be followed again.
            val media = fetchPlaylist(client, URI(finalUrl).resolve(variant.uri).toString(), agent)
            return MediaTarget(media.url, media.playlist, audio)
        }

        /** Downloads one segment, or only its [range] when the playlist gives a byte range. */
        @JvmStatic
        fun downloadSegment(client: OkHttpClient, url: String, agent: String, range: HlsByteRange?): ByteArray {
            val request = Request.Builder().url(url).header("User-Agent", agent).apply {
                // HTTP ranges are inclusive, so 500 bytes at offset 1000 are requested as
                // bytes=1000-1499.
                if (range != null) header("Range", "bytes=${range.offset}-${range.offset + range.length - 1}")
            }.build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code} for segment")
                val bytes = response.body?.bytes() ?: throw IOException("Empty segment response")
                // A server that ignores the Range header sends the whole file.
                if (range != null && response.code == 200 && bytes.size.toLong() >= range.offset + range.length) {
                    return bytes.copyOfRange(range.offset.toInt(), (range.offset + range.length).toInt())
                }
                return bytes
            }
        }

        /**
         * Decrypts an AES-128 segment with the key from the playlist; the IV defaults to the media
         * sequence number. Clear segments pass through.
         */
        @JvmStatic
        internal fun decryptSegment(client: OkHttpClient, mediaUrl: String, agent: String, key: HlsKey?, data: ByteArray,
                sequence: Long, sampleTracks: Map<Int, SampleCollectingTrackOutput>, initialization: Boolean): ByteArray {
            if (key == null || key.method == "NONE") return data
            if (key.method != "AES-128") throw IOException("Unsupported HLS encryption ${key.method}")
            val keyUri = key.uri ?: throw IOException("Missing HLS key URI")
            // The key is downloaded again on each call, resolved against the media URL, through
            // the same request path as segments.
            val keyBytes = downloadSegment(client, URI(mediaUrl).resolve(keyUri).toString(), agent, null)
            // AES-128 needs exactly 16 key bytes. Any other length is rejected before the cipher
            // is built.
            if (keyBytes.size != 16) throw IOException("Invalid HLS key length")
            // The default IV is 16 bytes with the sequence number big-endian in the last 8.
            // Sequence 5 gives fifteen zero bytes and then 0x05.
            val iv = key.iv ?: ByteBuffer.allocate(16).putLong(8, sequence).array()
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"), IvParameterSpec(iv))
            // The padding is removed here. Data with a wrong key or corrupt padding makes doFinal
            // throw.
            return cipher.doFinal(data)
        }

        /** GETs [url] as text, returning the URL after redirects with the body. */
        @JvmStatic
        fun fetchText(client: OkHttpClient, url: String, agent: String): kotlin.Pair<String, String> {
            val request = Request.Builder().url(url).header("User-Agent", agent).build()
            // use closes the response on both the success and the error path.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code} for playlist")
                val body = response.body?.string() ?: throw IOException("Empty playlist response")
                // The URL is read from the response's own request, so it reflects any redirects
                // OkHttp followed.
                return response.request.url.toString() to body
            }
        }
    }
}
