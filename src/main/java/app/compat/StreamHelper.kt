/*
 * Gathers static helpers, exposed to Java through @JvmStatic and @JvmField, for stream URI and
 * payload sniffing, cursor column lookup, number and argument checks, cast notification building,
 * addon detail navigation, EPG recording flags and activity tracking. Most methods are pure, but
 * several share state. onActivityLifecycleChanged writes coldStartActivity and coldStartPending,
 * which redirectToHomeIfCold later consumes once, and it also sets and clears
 * IptvApplication.lastActivity, which getPipActivity reads. loadLiveStreamFormatOverrides fills
 * StreamResolver.resolvedCache under resolvedLock for getUriCacheEntry, while recordUriTimestamp
 * and hasRecentTimestamp share StreamResolver.probeCache under cacheLock. getColumnIndexOrThrow
 * builds on getColumnIndex, and toIntExact and readIntBigEndian format their errors through
 * formatTemplate and safeToString.
 */
package app.compat

import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.pm.Signature
import android.content.res.Configuration
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.util.Property
import android.view.View
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.addon.ui.BrowseItem
import app.addon.ui.NextUpEpisode
import app.addon.ui.OrderComparator
import app.addon.ui.ResumeItem
import app.cast.CastDiscoveryManager
import app.epg2.EpgSegment
import app.kotlin.AppHelpers
import app.kotlin.SyncCoordinator
import app.player.TvTaskHelper
import tv.mitalin.iptv.R
import tv.mitalin.iptv.IptvApplication
import tv.mitalin.iptv.cast.CastNotificationActionReceiver
import tv.mitalin.iptv.data.ApiException
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.RecordingService
import tv.mitalin.iptv.data.ScheduledRecording
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.addon.AddonDetailActivity
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.player.PlayerActivity
import tv.mitalin.iptv.ui.player.SharedPlayerActivity
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity
import tv.mitalin.iptv.ui.vod.VodDetailActivity
import tv.mitalin.iptv.util.MediaCandidate
import tv.mitalin.iptv.util.PlaybackState
import tv.mitalin.iptv.util.StreamResolver
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import java.util.concurrent.Executor
import java.util.logging.Level
import java.util.logging.Logger
import java.util.regex.Pattern
import kotlin.math.abs

/**
 * Holds no state of its own; its two instance methods deal with a view's horizontal translation,
 * and everything else lives in the companion object as process-wide statics.
 */
abstract class StreamHelper {

    /**
     * Returns the view's current horizontal translation; c returns the Property for the same
     * value, so a caller can read a start value here and animate through c.
     */
    public fun b(view: View): Float {
        return view.getTranslationX()
    }

    public fun c(): Property<View, Float> {
        return View.TRANSLATION_X
    }

    public companion object {
        /**
         * Set by the first call to updateCastNotification that reaches channel setup, so the
         * channel is created at most once per process; on API levels below 26 it is set without
         * creating anything.
         */
        @JvmField
        public var channelCreated: Boolean = false

        @JvmField
        public var foregroundActivity: WeakReference<*>? = null

        @JvmField
        public var lastIntent: Intent? = null

        @JvmField
        public var pendingActivity: WeakReference<*>? = null

        @JvmField
        public var pendingIntent: Intent? = null

        /**
         * Weak reference to a home, shared player or shared/timeshift PlayerActivity seen started
         * on a non-TV device. onActivityLifecycleChanged sets and clears it, and
         * redirectToHomeIfCold clears it. Being weak, it does not keep the activity alive.
         */
        @JvmField
        public var coldStartActivity: WeakReference<Activity>? = null

        /**
         * Armed by onActivityLifecycleChanged when the tracked activity stops while finishing or
         * below STARTED. redirectToHomeIfCold reads it once and resets it to false, and a later
         * start of a tracked activity also resets it.
         */
        @JvmField
        public var coldStartPending: Boolean = false

        /**
         * Looks up a column through getColumnIndex, which also tries backtick-quoted and
         * table-prefixed names. It throws IllegalArgumentException when none match, and the
         * message lists the cursor's columns for debugging.
         */
        @JvmStatic
        public fun getColumnIndexOrThrow(c: Cursor, name: String): Int {
            val index = getColumnIndex(c, name)
            if (index >= 0) {
                return index
            }
            // Stays "unknown" if reading the column names throws, so the missing-column error is
            // still raised below instead of being replaced by the debug failure.
            var availableColumns: String = "unknown"
            try {
                val columnNames: Array<String> = c.getColumnNames()
                val builder: StringBuilder = StringBuilder()
                builder.append("")
                var index0 = 0
                // The counter adds a separator before every name except the first, so columns [a,
                // b, c] give "a, b, c".
                for (columnName in columnNames) {
                    if (++index0 > 1) {
                        builder.append(", ")
                    }
                    builder.append(columnName)
                }
                builder.append("")
                availableColumns = builder.toString()
            } catch (ex: Exception) {
                Log.d("RoomCursorUtil", "Cannot collect column names for debug purposes", ex)
            }
            throw IllegalArgumentException("column '${name}' does not exist. Available columns: $availableColumns")
        }

        /**
         * Scans every header whose name equals Content-Type ignoring case. It returns true as soon
         * as any value contains "mpegurl" after lowercasing with Locale.ROOT, so
         * "application/x-mpegURL; charset=utf-8" matches. A null key never equals the header name,
         * and a map with no such header gives false.
         */
        @JvmStatic
        public fun hasMpegUrlContentType(headers: Map<String?, List<String>>): Boolean {
            val iterator = headers.entries.iterator()
            while (iterator.hasNext()) {
                val (key, values) = iterator.next()
                val isTarget = key.equals("Content-Type", ignoreCase = true)
                if (isTarget) {
                    val iteratorLocal = values.iterator()
                    while (iteratorLocal.hasNext()) {
                        val valueLocal = iteratorLocal.next()
                        val normalized = valueLocal.lowercase(Locale.ROOT)
                        if (normalized.contains("mpegurl") || normalized.contains("vnd.apple.mpegurl")) {
                            return true
                        }
                    }
                }
            }
            return false
        }

        /**
         * Linear search over the half-open range fromIndex until toIndex that returns the first
         * matching index. It returns -1 when nothing matches, including when fromIndex is not
         * below toIndex. Indices outside the array raise the usual ArrayIndexOutOfBoundsException.
         */
        @JvmStatic
        public fun indexOfInt(element: Int, fromIndex: Int, toIndex: Int, array: IntArray): Int {
            var loopIndex = fromIndex
            while (loopIndex < toIndex) {
                val value = array[loopIndex]
                if (value == element) {
                    return loopIndex
                }
                loopIndex++
            }
            return -1
        }

        // Stored values have the form "<uri>|<mime>", the mime part being optional.
        @JvmStatic
        public fun loadLiveStreamFormatOverrides(context: Context) {
            // Fast exit without locking once prefs has been set; the check is repeated inside the
            // lock so two concurrent first calls load the preferences only once.
            if (StreamResolver.prefs != null) {
                return
            }
            synchronized(StreamResolver.resolvedLock) {
                if (StreamResolver.prefs != null) {
                    return@synchronized
                }
                val appContext = context.getApplicationContext()
                val sp = appContext.getSharedPreferences("live_stream_format_overrides", Context.MODE_PRIVATE)
                StreamResolver.prefs = sp
                // Each preference maps a key to a stored string, and values that are not strings
                // are skipped. For "a.m3u8|application/x-mpegURL" the uri part is everything
                // before the first bar and the mime is everything after it. A blank mime becomes
                // null, and entries with a blank key or a blank uri part are not cached.
                for ((key, value) in sp.getAll()) {
                    val encoded = value as? String ?: continue
                    val delimiterIndex = encoded.indexOf('|')
                    val uriStr = if (delimiterIndex >= 0) encoded.substring(0, delimiterIndex) else encoded
                    val mimeRaw = if (delimiterIndex >= 0) encoded.substring(delimiterIndex + 1) else null
                    val mime = mimeRaw?.ifBlank { null }
                    if (key.isNotBlank() && uriStr.isNotBlank()) {
                        // Cache keys are the preference keys, so getUriCacheEntry finds an entry
                        // only when a uri's toString equals such a key.
                        StreamResolver.resolvedCache.put(key, MediaCandidate(Uri.parse(uriStr), mime))
                    }
                }
            }
        }

        /**
         * Checks only the decoded path, lowercased with Locale.ROOT, so query strings and
         * fragments are ignored and "/list/INDEX.M3U8" counts. A null uri or one with no path
         * gives false.
         */
        @JvmStatic
        public fun isM3u8Path(uri: Uri?): Boolean {
            val path = uri?.getPath()?.lowercase(Locale.ROOT) ?: return false
            return path.endsWith(".m3u8") || path.endsWith(".m3u")
        }

        /**
         * Accepts paths whose last segment is a bare integer with no dot. The path must have
         * exactly three segments, as in "/user/pass/123", or at least four with the segment four
         * places from the end equal to "live" in any case, as in "/live/user/pass/123".
         * "/user/pass/123.ts" fails at the dot check, and "/a/b" fails on its segment count.
         */
        @JvmStatic
        public fun isLiveStreamUri(uri: Uri): Boolean {
            val segs = uri.getPathSegments()
            if (segs.isNullOrEmpty()) {
                return false
            }
            val lastSeg = segs.last()
            if (lastSeg.contains('.')) {
                return false
            }
            val lastInt = lastSeg.toIntOrNull()
            if (lastInt == null) {
                return false
            }
            val size = segs.size
            if (size == 3) {
                return true
            }
            if (size >= 4) {
                val prev = segs[segs.size - 4]
                return prev.equals("live", ignoreCase = true)
            }
            return false
        }

        /**
         * Returns true for three path shapes: the segment six from the end is "timeshift", the
         * segment four from the end is "live", or there are exactly three segments. Unlike
         * isLiveStreamUri, the "live" shape here needs no numeric last segment, so "/live/u/p/abc"
         * also passes.
         */
        @JvmStatic
        public fun isTimeshiftUri(uri: Uri): Boolean {
            val segs = uri.getPathSegments() ?: return false
            val timeshiftRoot = segs.size >= 6 && segs[segs.size - 6].equals("timeshift", ignoreCase = true)
            if (timeshiftRoot) {
                return true
            }
            val liveRoot = segs.size >= 4 && segs[segs.size - 4].equals("live", ignoreCase = true)
            if (liveRoot) {
                return true
            }
            // Unlike isLiveStreamUri, a dot in the last segment does not reject it here. The
            // result depends on whether the segment before its last dot parses as an Int.
            if (segs.size == 3) {
                val last = segs.last()
                // substringBeforeLast falls back to the whole segment, so a dotless segment stays
                // whole. "123.ts" and "123" both give "123" and pass, while "abc.ts" gives "abc"
                // and fails.
                val streamIdPart = last.substringBeforeLast('.', last)
                val extInt = streamIdPart.toIntOrNull()
                return extInt != null
            }
            return false
        }

        /**
         * Replaces each "%s" in order with safeToString of the next argument. Arguments left over
         * once the placeholders run out are appended in brackets, and placeholders left over once
         * the arguments run out stay as literal text. For example, "a %s b" with 1 and 2 gives "a
         * 1 b [2]", and "%s-%s" with just 1 gives "1-%s".
         */
        @JvmStatic
        public fun formatTemplate(template: String, vararg args: Any?): String {
            val builder: StringBuilder = StringBuilder(template.length + args.size * 16)
            var templateStart = 0
            var i = 0
            while (i < args.size) {
                val placeholderStart = template.indexOf("%s", templateStart)
                if (placeholderStart == -1) {
                    break
                }
                builder.append(template, templateStart, placeholderStart)
                builder.append(safeToString(args[i]))
                // The search always runs over the template, not the builder, so a "%s" inside an
                // argument's text is never substituted; this skips the two placeholder characters.
                templateStart = placeholderStart + "%s".length
                i += 1
            }
            builder.append(template, templateStart, template.length)
            if (i < args.size) {
                builder.append(" [")
                builder.append(safeToString(args[i]))
                i += 1
                while (i < args.size) {
                    builder.append(", ")
                    builder.append(safeToString(args[i]))
                    i += 1
                }
                builder.append(']')
            }
            return builder.toString()
        }

        /**
         * Never throws because of a failing toString. null becomes "null", and an Exception from
         * toString is logged at WARNING and replaced by "<ClassName@hexIdentityHash threw
         * ExceptionClass>". That placeholder is built from the class name and identity hash, so
         * toString is not called again. Throwables that are not Exceptions still propagate.
         */
        @JvmStatic
        public fun safeToString(obj: Any?): String {
            if (obj == null) {
                return "null"
            }
            return try {
                obj.toString()
            } catch (t: Exception) {
                val objString: String = (obj.javaClass.getName() + "@" + Integer.toHexString(System.identityHashCode(obj)))
                Logger.getLogger("com.google.common.base.Strings")
                    .log(Level.WARNING, "Exception during lenientFormat for ${objString}", t)
                "<" + objString + " threw " + t.javaClass.getName() + ">"
            }
        }

        // Tracks the activity for cold-start handling on non-TV devices and releases playback when it stops.
        @JvmStatic
        public fun onActivityLifecycleChanged(
            activity: Activity,
            isStarted: Boolean,
            isChangingConfig: Boolean,
        ) {
            val startedState = Lifecycle.State.STARTED
            val lifecycleOwner = activity as? LifecycleOwner
            // Start branch: only on a device that is neither in TV UI mode nor declares the
            // leanback or television features, certain activities become the tracked cold-start
            // activity and any armed redirect is cleared. These are a started TvHomeActivity, a
            // SharedPlayerActivity, or a PlayerActivity launched with the shared-player or
            // timeshift extra. Other activities leave tracking untouched. Stop branch: only the
            // tracked activity matters.
            run {
                if (isStarted) {
                    val uiModeService = activity.getSystemService("uimode")
                    val uiModeManager = uiModeService as? UiModeManager
                    // A missing UI mode service counts
                    // as not TV.
                    val notTv = uiModeManager == null || uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION
                    // notTv false means TV UI mode, so tracking is skipped; the feature check
                    // below also catches TV hardware that reports another mode.
                    if (!notTv) {
                        return@run
                    }
                    val packageManager = activity.packageManager
                    val isTvDevice = packageManager.hasSystemFeature("android.software.leanback") ||
                        packageManager.hasSystemFeature("android.hardware.type.television")
                    if (isTvDevice) {
                        return@run
                    }
                    val isHomeActivity = activity is TvHomeActivity
                    val isSharedPlayerActivity = activity is SharedPlayerActivity
                    val isPlayerActivity = activity is PlayerActivity
                    if (!isHomeActivity && !isSharedPlayerActivity) {
                        if (!isPlayerActivity) {
                            return@run
                        }
                        val intent = activity.getIntent()
                        val hasSharedPlayerIntent = intent.getBooleanExtra("extra_use_shared_player", false)
                        val isTimeshiftPlayer = hasSharedPlayerIntent || activity.getIntent().getBooleanExtra("extra_is_timeshift", false)
                        if (!isTimeshiftPlayer) {
                            return@run
                        }
                    }
                    coldStartActivity = WeakReference(activity)
                    coldStartPending = false
                } else {
                    val weakRef = coldStartActivity
                    if (weakRef != null && weakRef.get() == activity) {
                        // While TvTaskHelper.suppressed is set, stopping the tracked activity
                        // drops the tracking instead of arming a redirect.
                        val cancelled = TvTaskHelper.suppressed
                        if (cancelled) {
                            coldStartActivity = null
                        } else {
                            // Arms the redirect when the activity is finishing or its lifecycle
                            // owner is below STARTED. An activity that is not a LifecycleOwner
                            // counts as below STARTED, because the safe-call chain yields null
                            // rather than true.
                            val atLeastStarted = lifecycleOwner?.lifecycle?.currentState?.isAtLeast(startedState) == true
                            val isFinishing = activity.isFinishing()
                            if (isFinishing || !atLeastStarted) {
                                coldStartPending = true
                            }
                        }
                    }
                }
            }
            // Every started activity, on any device, becomes IptvApplication.lastActivity, which
            // getPipActivity reads; nothing below runs on start.
            if (isStarted) {
                IptvApplication.lastActivity = WeakReference(activity)
                return
            }
            val ref = IptvApplication.lastActivity
            // Clears the reference only if it still points at this activity, so a newer activity
            // that started before this one stopped keeps its entry.
            if (ref != null && ref.get() == activity) {
                IptvApplication.lastActivity = null
            }
            // If the owner still reports at least STARTED, the stop is not treated as leaving the
            // foreground and playback is left alone.
            val atLeastStarted = lifecycleOwner?.lifecycle?.currentState?.isAtLeast(startedState) == true
            if (atLeastStarted) {
                return
            }
            var isTvDevice = false
            // A configuration change never releases playback: the TV check runs only when there is
            // no change, and the change case returns right after.
            if (!isChangingConfig) {
                val uiModeService = activity.getSystemService("uimode")
                val uiModeManager = uiModeService as? UiModeManager
                val isTvMode = uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION
                isTvDevice = isTvMode || activity.packageManager.let { packageManager ->
                    packageManager.hasSystemFeature("android.software.leanback") ||
                        packageManager.hasSystemFeature("android.hardware.type.television")
                }
            }
            if (isChangingConfig) {
                return
            }
            // On TV devices playback is always released on stop, whatever the background
            // preference says.
            if (isTvDevice) {
                PlaybackState.release(false)
                return
            }
            // Mode 0 is Context.MODE_PRIVATE. On non-TV devices playback keeps running only when
            // the "playback_background_mobile" preference is on and EntitlementManager reports a
            // valid entitlement; otherwise it is released.
            val prefs = activity.getSharedPreferences("iptv_player_prefs", 0)
            val bgAllowed = prefs.getBoolean("playback_background_mobile", false)
            if (bgAllowed && EntitlementManager(activity).isEntitlementValid()) {
                return
            }
            PlaybackState.release(false)
        }

        /**
         * Drops items whose id from idSelector was already seen, keeping the first occurrence in
         * input order. It then sorts the result with OrderComparator, which receives the saved-id
         * rank map, the value 5 and the selector. sortedWith is stable, so items the comparator
         * treats as equal keep their first-seen order, and the input lists are not modified.
         */
        @JvmStatic
        public fun <T> mergeDistinctWithSaved(
            items: List<T>,
            saved: List<*>,
            idSelector: Function1<T, Any?>,
        ): List<T> {
            // Ranks are keyed by the saved ids, and a duplicate in saved keeps its last index.
            val enumeratedList = saved.withIndex()
            val rankMap = LinkedHashMap<Any?, Int>()
            val enumIterator = enumeratedList.iterator()
            while (enumIterator.hasNext()) {
                val indexed = enumIterator.next()
                // For saved = [x, y, x] the map ends as {x=2, y=1}: x keeps its first insertion
                // position in the LinkedHashMap but takes its last index.
                rankMap.put(indexed.value, indexed.index)
            }
            val seenIds = HashSet<Any?>()
            val filtered = ArrayList<T>()
            val iterator = items.iterator()
            while (iterator.hasNext()) {
                val item = iterator.next()
                val id = idSelector.invoke(item)
                // HashSet.add returns false for an id already present, so null ids are
                // deduplicated like any other value.
                if (seenIds.add(id)) {
                    filtered.add(item)
                }
            }
            return filtered.sortedWith(OrderComparator(rankMap, 5, idSelector))
        }

        /**
         * Stores the current elapsedRealtime in probeCache under the uri's string form, ignoring
         * null or blank uris. elapsedRealtime counts from boot and is unaffected by wall-clock
         * changes, which keeps the age computed in hasRecentTimestamp consistent. A later call for
         * the same uri overwrites the time.
         */
        @JvmStatic
        public fun recordUriTimestamp(uri: Uri?) {
            val key = uri?.toString()
                ?.takeIf { string -> string.isNotBlank() }
                ?: return
            val now: Long = SystemClock.elapsedRealtime()
            synchronized(StreamResolver.cacheLock) {
                StreamResolver.probeCache.put(key, now)
            }
        }

        /**
         * Returns the cached MediaCandidate keyed by the uri's exact string form. It gives null
         * for a null or blank uri or when there is no entry. The read holds resolvedLock, the same
         * lock under which loadLiveStreamFormatOverrides fills the cache.
         */
        @JvmStatic
        public fun getUriCacheEntry(uri: Uri?): MediaCandidate? {
            val key = uri?.toString()
                ?.takeIf { string -> string.isNotBlank() }
                ?: return null
            return synchronized(StreamResolver.resolvedLock) {
                StreamResolver.resolvedCache.get(key)
            }
        }

        /**
         * Swaps the extension of the last path segment for mimeType with its leading dots removed,
         * working on the encoded path. "/a/b.ts" with "m3u8" or ".m3u8" becomes "/a/b.m3u8".
         * "/a.b/c" is unchanged because its last dot lies before the last slash, and so are a path
         * with no dot and a null path. buildUpon keeps the query and fragment.
         */
        @JvmStatic
        public fun replacePathExtension(uri: Uri, mimeType: String): Uri {
            val path = uri.getEncodedPath() ?: return uri
            val lastDot = path.lastIndexOf('.')
            val lastSlash = path.lastIndexOf('/')
            if (lastDot <= lastSlash) {
                return uri
            }
            val base = path.substring(0, lastDot + 1)
            val ext = mimeType.trimStart('.')
            val newPath = base + ext
            return uri.buildUpon().encodedPath(newPath).build()
        }

        /**
         * Consumes the pending cold-start flag: the flag and the tracked activity are cleared
         * before any check, so even an exempt activity uses up the redirect. Home, shared-player
         * and shared/timeshift PlayerActivity instances return false. Any other activity starts
         * TvHomeActivity with extra_cold_start_idle and returns true.
         */
        @JvmStatic
        public fun redirectToHomeIfCold(activity: Activity): Boolean {
            if (!coldStartPending) {
                return false
            }
            coldStartPending = false
            coldStartActivity = null
            val isHomeActivity = activity is TvHomeActivity
            val isSharedPlayerActivity = activity is SharedPlayerActivity
            val isPlayerActivity = activity is PlayerActivity
            var isTimeshiftPlayer = false
            if (isPlayerActivity) {
                val intent = activity.getIntent()
                val hasSharedPlayerIntent = intent.getBooleanExtra("extra_use_shared_player", false)
                isTimeshiftPlayer = hasSharedPlayerIntent || activity.getIntent().getBooleanExtra("extra_is_timeshift", false)
            }
            if (isHomeActivity || isSharedPlayerActivity) {
                return false
            }
            if (isPlayerActivity && isTimeshiftPlayer) {
                return false
            }
            // An existing home instance is reused rather than stacked.
            val homeIntentFlags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            val homeIntent = Intent(activity, TvHomeActivity::class.java).addFlags(homeIntentFlags).putExtra("extra_cold_start_idle", true)
            activity.startActivity(homeIntent)
            return true
        }

        /**
         * Rounds half up through Math.round, so 2.5 gives 3 and -2.5 gives -2. Values beyond the
         * Int range clamp to Int.MAX_VALUE or Int.MIN_VALUE instead of wrapping, and positive
         * infinity returns Int.MAX_VALUE. NaN throws IllegalArgumentException.
         */
        @JvmStatic
        public fun roundToInt(value: Double): Int {
            if (value.isNaN()) {
                throw IllegalArgumentException("Cannot round NaN value.")
            }
            val isAboveRange = value > 2.147483647E9
            if (isAboveRange) {
                return Int.MAX_VALUE
            }
            val isBelowRange = value < -2.147483648E9
            if (isBelowRange) {
                return Int.MIN_VALUE
            }
            val roundedValue = Math.round(value).toInt()
            return roundedValue
        }

        /**
         * Saturating Long to Int conversion: 3000000000L gives Int.MAX_VALUE, -3000000000L gives
         * Int.MIN_VALUE, and in-range values convert unchanged.
         */
        @JvmStatic
        public fun toIntClamped(value: Long): Int {
            val isAboveRange = value > 2147483647L
            if (isAboveRange) {
                return Int.MAX_VALUE
            }
            val isBelowRange = value < -2147483648L
            if (isBelowRange) {
                return Int.MIN_VALUE
            }
            val intValue = value.toInt()
            return intValue
        }

        // Passes samples up to 0.85 unchanged and compresses the rest towards 1.0 with tanh.
        @JvmStatic
        public fun softClip(sample: Float): Float {
            // Worked for sample 1.0: the excess over 0.85 is 0.15, and dividing by the headroom of
            // about 0.15 gives about 1.0. tanh of that is about 0.762, so the output is 0.15 *
            // 0.762 + 0.85, about 0.964. Because tanh stays below 1, no output reaches 0.85 plus
            // the headroom, and the curve meets the untouched region at 0.85 without a jump.
            val absSample = abs(sample)
            if (absSample <= 0.85f) {
                return sample
            }
            val thresholdDiff = absSample - 0.85f
            val headroom = 0.14999998f
            val curved = thresholdDiff / headroom
            val tanhCurve = kotlin.math.tanh(curved)
            val remapped = headroom * tanhCurve + 0.85f
            // The curve works on the magnitude, so negative samples mirror the positive curve, and
            // zero keeps a positive sign.
            val sign = if (sample >= 0.0f) 1.0f else -1.0f
            val clipped = sign * remapped
            return clipped
        }

        /**
         * Returns true when the bytes begin with the "#EXTM3U" tag after an optional three-byte
         * prefix matched as isBom and then tabs, line feeds, carriage returns and spaces. len is
         * capped at buffer.size, so a len larger than the buffer does not index past it.
         */
        @JvmStatic
        public fun isM3u8Bytes(len: Int, buffer: ByteArray): Boolean {
            val limit = Math.min(len, buffer.size)
            var startIndex = 0
            if (limit >= 3) {
                val isBom = buffer[0] == (-17).toByte() && buffer[1] == (-69).toByte() && buffer[2] == (-65).toByte()
                if (isBom) {
                    startIndex = 3
                }
            }
            var endIndex = startIndex
            // Leading whitespace is skipped only up to index 64, so a payload with more blank
            // bytes than that fails the tag check. For "\n\n#EXTM3U" endIndex stops at 2, and the
            // seven tag bytes at indices 2 to 8 are compared.
            while (
                endIndex < limit &&
                endIndex < 64 &&
                (buffer[endIndex].toInt() and 0xFF).let { value ->
                    value == 9 || value == 10 || value == 13 || value == 32
                }
            ) {
                endIndex++
            }
            val target = "#EXTM3U"
            // The tag comparison is exact and case-sensitive; with fewer than seven bytes left
            // after the whitespace the method returns false.
            if (endIndex + target.length <= limit) {
                var i = 0
                while (i < target.length) {
                    if (buffer[endIndex + i].toInt() != target[i].code) {
                        return false
                    }
                    i++
                }
                return true
            }
            return false
        }

        // Recognises media container signatures, ISO-BMFF box names and text/markup payloads.
        @JvmStatic
        public fun isMediaBytes(len: Int, buf: ByteArray): Boolean {
            // Checks three ways in order. First come fixed leading signatures, then a known
            // four-character box name at bytes 4 to 7. Last is text that starts, after up to 32
            // bytes of whitespace, with a doctype, html, xml or mpd tag or with {". Fewer than
            // four bytes always gives false.
            if (len < 4) {
                return false
            }
            // Bytes compare as signed values, so the isMkv checks use negative numbers for bytes
            // above 127.
            val firstByte = buf[0].toInt()
            val isFlv = firstByte == 70 && buf[1].toInt() == 76 && buf[2].toInt() == 86
            val isRiff = firstByte == 82 && buf[1].toInt() == 73 && buf[2].toInt() == 70 && buf[3].toInt() == 70
            val isOgg = firstByte == 79 && buf[1].toInt() == 103 && buf[2].toInt() == 103 && buf[3].toInt() == 83
            val isFlac = firstByte == 102 && buf[1].toInt() == 76 && buf[2].toInt() == 97 && buf[3].toInt() == 67
            val isMkv = firstByte == 26 && buf[1].toInt() == 69 && buf[2].toInt() == -33 && buf[3].toInt() == -93
            val hasMediaMagic = isFlv || isRiff || isOgg || isFlac || isMkv
            if (hasMediaMagic) {
                return true
            }
            // A box is detected by its type at offset 4 whatever bytes 0 to 3 hold, and the check
            // needs at least eight bytes.
            val hasBoxAtOffset4 = len >= 8
            if (hasBoxAtOffset4) {
                val boxId = String(buf, 4, 4, Charsets.US_ASCII)
                val isValidBox = boxId == "ftyp" || boxId == "mdat" || boxId == "styp" || boxId == "free" || boxId == "moov"
                if (isValidBox) {
                    return true
                }
            }
            var textStart = 0
            while (
                textStart < Math.min(len, 32) &&
                (buf[textStart].toInt() and 0xFF).let { value ->
                    value == 9 || value == 10 || value == 13 || value == 32
                }
            ) {
                textStart++
            }
            // At least five bytes must remain after the whitespace, and at most ten are decoded
            // and lowercased, enough for the longest prefix "<!doctype". For "  <HTML>" textStart
            // is 2, and "<html>" matches "<html".
            if (textStart + 5 <= len) {
                val textStr = String(buf, textStart, Math.min(10, len - textStart), Charsets.US_ASCII).lowercase(Locale.ROOT)
                return textStr.startsWith("<!doctype") ||
                    textStr.startsWith("<html") ||
                    textStr.startsWith("<?xml") ||
                    textStr.startsWith("<mpd") ||
                    textStr.startsWith("{\"")
            }
            return false
        }

        /**
         * True only for ResumeItem and NextUpEpisode instances; every other BrowseItem gives
         * false.
         */
        @JvmStatic
        public fun isTerminalState(this_: BrowseItem): Boolean {
            return (this_ is ResumeItem) || (this_ is NextUpEpisode)
        }

        /**
         * Appends "." plus mimeType without its leading dots, unless the encoded path already ends
         * with that suffix in any case. "/live/1/2/3" with "ts" becomes "/live/1/2/3.ts", while
         * "/x/3.TS" is returned unchanged, as is a uri with a null or empty path. Unlike
         * replacePathExtension, an existing different extension is kept, so "/x/3.m3u8" with "ts"
         * becomes "/x/3.m3u8.ts".
         */
        @JvmStatic
        public fun appendExtensionIfMissing(uri: Uri, mimeType: String): Uri {
            val encodedPath = uri.getEncodedPath()
            if (encodedPath.isNullOrEmpty()) {
                return uri
            }
            val extension = mimeType.trimStart('.')
            val suffix = ".$extension"
            if (encodedPath.endsWith(suffix, ignoreCase = true)) {
                return uri
            }
            val newPath = "$encodedPath$suffix"
            return uri.buildUpon().encodedPath(newPath).build()
        }

        /**
         * Rebuilds the ongoing cast notification under id 8409 from the CastDiscoveryManager
         * instance's current device, playback state and session. It cancels that id instead when
         * there is no active session or no device. Repeated calls are expected: the channel is
         * created once, FLAG_UPDATE_CURRENT updates the PendingIntents in place, and
         * setOnlyAlertOnce keeps updates from alerting again.
         */
        @JvmStatic
        public fun updateCastNotification(context: Context) {
            val appContext = context.getApplicationContext()
            val castManager = CastDiscoveryManager.getInstance(appContext)
            val device = castManager.currentDevice
            val playback = castManager.playbackState
            val session = castManager.currentSession
            // Returns silently when the notification service is unavailable, before the channel
            // flag is touched.
            val manager = appContext.getSystemService("notification") as? NotificationManager
            if (manager == null) {
                return
            }
            if (!castManager.hasActiveSession || device == null) {
                manager.cancel(8409)
                return
            }
            val shouldCreateChannel = !channelCreated
            if (shouldCreateChannel) {
                val sdkVersion = Build.VERSION.SDK_INT
                val isOreoOrNewer = sdkVersion >= 26
                if (isOreoOrNewer) {
                    val channel = android.app.NotificationChannel("mitalin_cast_controls", "Cast controls", NotificationManager.IMPORTANCE_LOW)
                    channel.setShowBadge(false)
                    channel.setSound(null, null)
                    manager.createNotificationChannel(channel)
                }
                channelCreated = true
            }
            val tapIntent = Intent(appContext, TvHomeActivity::class.java)
            tapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            tapIntent.putExtra("extra_open_cast_remote", true)
            // Request codes 8410 to 8413 differ, which keeps the content and action PendingIntents separate.
            val contentPendingIntent = PendingIntent.getActivity(appContext, 8410, tapIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // Only the exact state string "PAUSED" shows the Play action; any other state,
            // including unknown ones, shows Pause.
            val isPaused = playback.playerState == "PAUSED"
            val togglePlayLabel = if (isPaused) "Play" else "Pause"
            val togglePlayIcon = if (isPaused) {
                R.drawable.ic_play
            } else {
                R.drawable.ic_pause
            }
            // A blank or missing session title falls back to the device line, so title and text
            // can both read "Casting to <device>". The subtitle is appended after a bullet only
            // when it is non-blank.
            val title = session?.title?.takeIf { string -> string.isNotBlank() } ?: "Casting to ${device.name}"
            val contentText = buildString {
                append("Casting to ${device.name}")
                val subtitle = session?.subtitle
                if ((subtitle != null && subtitle.isNotBlank())) {
                    append(" \u2022 $subtitle")
                }
            }
            val builder = NotificationCompat.Builder(appContext, "mitalin_cast_controls")
            builder.setSmallIcon(R.drawable.ic_cast_connected)
            builder.setContentTitle(title)
            builder.setContentText(contentText)
            builder.setSubText(device.name)
            builder.setContentIntent(contentPendingIntent)
            builder.setOngoing(true)
            builder.setOnlyAlertOnce(true)
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            builder.setPriority(NotificationCompat.PRIORITY_LOW)
            // The rewind action is left out only when there is a session and it is live. With no
            // session at all, isLive is false, so rewind is still added.
            val isLive = session != null && session.isLive
            if (!isLive) {
                val rewindAction = NotificationCompat.Action(
                    R.drawable.ic_play,
                    "-10s",
                    createBroadcastIntent(appContext, 8411, "tv.mitalin.iptv.cast.ACTION_REWIND_10"),
                )
                builder.addAction(rewindAction)
            }
            val toggleAction = NotificationCompat.Action(
                togglePlayIcon,
                togglePlayLabel,
                createBroadcastIntent(appContext, 8412, "tv.mitalin.iptv.cast.ACTION_TOGGLE_PLAY_PAUSE"),
            )
            builder.addAction(toggleAction)
            val stopAction = NotificationCompat.Action(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Stop",
                createBroadcastIntent(appContext, 8413, "tv.mitalin.iptv.cast.ACTION_STOP_CAST"),
            )
            builder.addAction(stopAction)
            // Any Throwable from build or notify is swallowed, so a failed update leaves the
            // previous notification state and does not reach the caller.
            try {
                manager.notify(8409, builder.build())
            } catch (_: Throwable) {
            }
        }

        /**
         * Targets CastNotificationActionReceiver explicitly with the given action. FLAG_IMMUTABLE
         * is required for PendingIntents on API 31 and above, and FLAG_UPDATE_CURRENT reuses an
         * existing PendingIntent with the same request code and intent.
         */
        @JvmStatic
        public fun createBroadcastIntent(context: Context, requestCode: Int, action: String): PendingIntent {
            val intent = Intent(context, CastNotificationActionReceiver::class.java)
            intent.setAction(action)
            val pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            return pendingIntent
        }

        // True when the uri was recorded within the last two minutes; stale entries are dropped.
        @JvmStatic
        public fun hasRecentTimestamp(uri: Uri?): Boolean {
            // Example: a uri recorded at elapsedRealtime 1,000,000 ms is recent when checked at
            // 1,100,000, an age of 100,000. At 1,130,000 the age of 130,000 exceeds 120,000, so
            // the entry is removed and false is returned. An age of exactly 120,000 still counts
            // as recent, and null, blank or unrecorded uris give false.
            val key = uri?.toString()
                ?.takeIf { string -> string.isNotBlank() }
                ?: return false
            val now: Long = SystemClock.elapsedRealtime()
            return synchronized(StreamResolver.cacheLock) {
                val time = StreamResolver.probeCache.get(key) ?: return@synchronized false
                val age = now - time
                if (age > 120000L) {
                    StreamResolver.probeCache.remove(key)
                    return@synchronized false
                }
                return@synchronized true
            }
        }

        /**
         * Throws IllegalArgumentException naming the argument and its value, as in "offset (-1)
         * must be >= 0"; zero passes.
         */
        @JvmStatic
        public fun requireNonNegative(name: String, value: Long) {
            if (value < 0L) {
                throw IllegalArgumentException("${name} (${value}) must be >= 0")
            }
        }

        /**
         * Both size and step must be positive. The message names both only when they differ: size
         * 0 with step 0 gives the size-only message, while size 0 with step 3, or size 3 with step
         * 0, names both.
         */
        @JvmStatic
        public fun checkWindowArgs(size: Int, step: Int) {
            if (size > 0 && step > 0) {
                return
            }
            val message: String = if (size != step) {
                "Both size ${size} and step ${step} must be greater than zero."
            } else {
                "size ${size} must be greater than zero."
            }
            throw IllegalArgumentException(message.toString())
        }

        /**
         * Converts only when the Long fits an Int exactly, by widening the truncated value back
         * and comparing. 2147483648L truncates to -2147483648, which widens to a different Long,
         * so it throws "Out of range: 2147483648". Unlike toIntClamped, nothing is clamped.
         */
        @JvmStatic
        public fun toIntExact(value: Long): Int {
            val intValue = value.toInt()
            val roundTrip = intValue.toLong()
            if (roundTrip != value) {
                val message = formatTemplate("Out of range: %s", value)
                throw IllegalArgumentException(message)
            }
            return intValue
        }

        /**
         * toIndex equal to size passes, as an exclusive end index should; only a larger value
         * throws, and negative values are not checked here.
         */
        @JvmStatic
        public fun checkToIndex(toIndex: Int, size: Int) {
            if (toIndex > size) {
                throw IndexOutOfBoundsException("toIndex (${toIndex}) is greater than size (${size}).")
            }
        }

        @JvmStatic
        public fun createEmojiConfig(context: Context): androidx.emoji2.text.FontRequestEmojiCompatConfig? {
            // Looks up the system emoji font provider; null when the device has none.
            return androidx.emoji2.text.DefaultEmojiCompatConfig.create(context)
        }

        /**
         * Turns a player intent's addon extras into an intent for the matching detail screen, or
         * returns null when nothing resolves. The stream id comes from extra_addon_player_addon_id
         * if that is non-blank. Otherwise a content id matching vod_<n> or
         * series_<n>[_<season>_<episode>] yields "vod:<playlist>:<n>" or "series:<playlist>:<n>",
         * with the playlist id defaulting to 0.
         */
        @JvmStatic
        public fun resolveAddonIntent(context: Context, originIntent: Intent): Intent? {
            val contentId = originIntent.getStringExtra("extra_addon_player_content_id") ?: ""
            val vodPattern = Pattern.compile("vod_(\\d+)")
            val vodMatcher = vodPattern.matcher(contentId)
            val seriesPattern = Pattern.compile("series_(\\d+)(?:_(\\d+)_(\\d+))?")
            // matches() requires the whole content id to fit, so "vod_12x" and "series_3_1" match
            // neither pattern.
            val vodMatch = if (vodMatcher.matches()) {
                vodMatcher.toMatchResult()
            } else {
                null
            }
            val seriesMatcher = seriesPattern.matcher(contentId)
            val seriesMatch = if (seriesMatcher.matches()) {
                seriesMatcher.toMatchResult()
            } else {
                null
            }
            val addonStreamId = originIntent.getStringExtra("extra_addon_player_addon_id")?.takeIf { string -> string.isNotBlank() }
                ?: when {
                    vodMatch != null -> "vod:${originIntent.getLongExtra("extra_playlist_id", 0L)}:${vodMatch.group(1)}"
                    seriesMatch != null -> "series:${originIntent.getLongExtra("extra_playlist_id", 0L)}:${seriesMatch.group(1)}"
                    else -> null
                }
            val contentType = originIntent.getStringExtra("extra_addon_player_addon_type") ?: "movie"
            val intentSeason = originIntent.getIntExtra("extra_addon_player_season", -1)
            val patternSeason = seriesMatch?.let { matchResult -> matchResult.group(2) }
            // Intent values above 0 win; otherwise season and episode come from the series pattern
            // groups, and -1 marks none. For "series_12_2_5" with no season or episode extras,
            // season is 2 and episode is 5.
            val season = if (intentSeason > 0) intentSeason else patternSeason?.toIntOrNull() ?: -1
            val intentEpisode = originIntent.getIntExtra("extra_addon_player_episode", -1)
            val patternEpisode = seriesMatch?.let { matchResult -> matchResult.group(3) }
            val episode = if (intentEpisode > 0) intentEpisode else patternEpisode?.toIntOrNull() ?: -1
            // Splitting an empty id yields one empty part, so first() never fails and control
            // reaches the addon branch.
            val streamIdParts = (addonStreamId ?: "").split(':')
            // A vod or series id whose playlist or numeric id fails to parse makes the method
            // return null instead of falling back to the addon screen. For "series:7:12" the
            // result is SeriesDetailActivity with playlist 7, series 12 and the target season and
            // episode.
            val addonDetailIntent = if (streamIdParts.first() == "vod" && streamIdParts.size >= 3) {
                val resolvedIntent = Intent(context, VodDetailActivity::class.java)
                val playlistId = streamIdParts[1].toLongOrNull() ?: return null
                resolvedIntent.putExtra("extra_playlist_id", playlistId)
                val vodId = streamIdParts[2].toIntOrNull() ?: return null
                resolvedIntent.putExtra("extra_vod_id", vodId)
                resolvedIntent
            } else if (streamIdParts.first() == "series" && streamIdParts.size >= 3) {
                val resolvedIntent = Intent(context, SeriesDetailActivity::class.java)
                val playlistId = streamIdParts[1].toLongOrNull() ?: return null
                resolvedIntent.putExtra("extra_playlist_id", playlistId)
                val seriesId = streamIdParts[2].toIntOrNull() ?: return null
                resolvedIntent.putExtra("extra_series_id", seriesId)
                resolvedIntent.putExtra("extra_target_season", season)
                resolvedIntent.putExtra("extra_target_episode", episode)
                resolvedIntent
            } else {
                // Without a stream id, a content id like "addon_x_tt1" drops "addon_" and then
                // everything through the next underscore, giving "tt1". If no underscore follows,
                // the remainder is kept whole, and content ids without the prefix return null.
                val addonId: String = if (addonStreamId.isNullOrBlank()) {
                    if (contentId.startsWith("addon_")) {
                        val withoutPrefix = contentId.substringAfter("addon_")
                        withoutPrefix.substringAfter('_', withoutPrefix)
                    } else {
                        return null
                    }
                } else {
                    addonStreamId
                }
                val resolvedIntent = Intent(context, AddonDetailActivity::class.java)
                resolvedIntent.putExtra("extra_addon_type", contentType)
                // For series, only the part before the first colon is passed, so "tt1:2:5" becomes
                // "tt1"; other types pass the id unchanged.
                resolvedIntent.putExtra("extra_addon_id", if (contentType == "series") addonId.substringBefore(':', addonId) else addonId)
                resolvedIntent.putExtra("extra_target_season", season)
                resolvedIntent.putExtra("extra_target_episode", episode)
                resolvedIntent
            }
            val parameterValuePairs = listOf(
                Pair("extra_name", "extra_addon_player_channel_name"),
                Pair("extra_poster", "extra_addon_player_poster_url"),
                Pair("extra_background", "extra_addon_player_background_url"),
                Pair("extra_logo", "extra_addon_player_logo"),
                Pair("extra_rating", "extra_addon_player_rating"),
                Pair("extra_meta", "extra_addon_player_meta"),
                Pair("extra_cast", "extra_addon_player_cast"),
                Pair("extra_director", "extra_addon_player_director"),
                Pair("extra_synopsis", "extra_addon_player_synopsis"),
            )
            // Copies display extras from the player intent. For AddonDetailActivity the target
            // keys gain the addon infix, so "extra_name" becomes "extra_addon_name"; other screens
            // take the keys as listed. Missing source extras are put as null strings.
            for ((newExtraKey, oldExtraKey) in parameterValuePairs) {
                val addonExtraKey = if (addonDetailIntent.getComponent()?.getClassName() == AddonDetailActivity::class.java.getName()) {
                    newExtraKey.replace("extra_", "extra_addon_")
                } else {
                    newExtraKey
                }
                addonDetailIntent.putExtra(addonExtraKey, originIntent.getStringExtra(oldExtraKey))
            }
            return addonDetailIntent
        }

        // Finds an offset where five consecutive MPEG-TS packets start with the sync byte 0x47.
        @JvmStatic
        public fun findTsSyncOffset(length: Int, data: ByteArray): Int {
            // scanLimit leaves room for the fifth packet check, whose sync byte sits at offset +
            // 752 and the byte after it at offset + 753. offset never exceeds the usable length
            // minus 754, so fewer than 754 bytes returns -1 immediately.
            val TS_PACKET_SIZE: Int = 188
            val CONFIRM_PACKETS: Int = 5
            val scanLimit: Int = Math.min(length, data.size) - (TS_PACKET_SIZE * 4 + 2)
            if (scanLimit < 0) {
                return -1
            }
            var offset = 0
            while (offset <= scanLimit) {
                if (data[offset].toInt() != 71) {
                    offset++
                    continue
                }
                var consecutive = 0
                var m = 0
                // Each candidate needs the sync byte at every 188-byte step and the 0x80 bit of
                // the following byte clear. The loop stops at the first failure, so consecutive
                // counts only an unbroken run starting at the candidate.
                while (m < CONFIRM_PACKETS && data[offset + m * TS_PACKET_SIZE].toInt() == 71 && (data[offset + m * TS_PACKET_SIZE + 1].toInt() and 0x80) == 0) {
                    consecutive++
                    m++
                }
                if (consecutive >= CONFIRM_PACKETS) {
                    return offset
                }
                // A failed candidate moves the search on by one byte, not one packet, so every
                // later position is still tried.
                offset++
            }
            return -1
        }

        // Flag 1: airing now while this channel is being recorded; flag 2: matches a scheduled recording.
        @JvmStatic
        public fun markRecordingSegments(
            channel: Channel,
            segments: List<EpgSegment>,
            upcoming: List<ScheduledRecording>,
        ): List<EpgSegment> {
            // Returns the same list when it is empty, or when nothing could be flagged and nothing
            // is flagged yet. Otherwise it builds a new list and recomputes every flag, so stale
            // flags from an ended recording or a removed schedule drop back to 0.
            if (segments.isEmpty()) {
                return segments
            }
            val hasActiveRecording = RecordingService.active &&
                RecordingService.playlistId == channel.playlistId &&
                RecordingService.streamId == channel.streamId
            val hasContextualUpcoming = upcoming.isNotEmpty()
            val hasAnyFlaggedProgramme = segments.any { segment -> segment.recordingFlag != 0 }
            val shouldApplyFlags = hasActiveRecording || hasContextualUpcoming || hasAnyFlaggedProgramme
            if (!shouldApplyFlags) {
                return segments
            }
            val nowSeconds = System.currentTimeMillis() / 1000L
            val result = ArrayList<EpgSegment>(segments.size)
            for (segment in segments) {
                val programme = segment.programme
                // Order matters: a segment airing now during an active recording on this channel
                // gets 1 even if it is also scheduled, and segments without a programme always get
                // 0. Airing means startUnix <= now < endUnix in seconds, so a segment ending
                // exactly now is not airing. Schedule matching uses the programme's own title and
                // startUnix, not the segment bounds.
                val recordingFlag = when {
                    programme == null -> 0
                    hasActiveRecording && nowSeconds < segment.endUnix && segment.startUnix <= nowSeconds -> 1
                    !hasContextualUpcoming -> 0
                    else -> {
                        val hasScheduledUpcoming = upcoming.any { schedule ->
                            schedule.matchesProgramme(programme.title, programme.startUnix)
                        }
                        if (hasScheduledUpcoming) 2 else 0
                    }
                }
                result.add(
                    EpgSegment(
                        segment.startUnix,
                        segment.endUnix,
                        programme,
                        segment.isTrailingBlank,
                        recordingFlag,
                    ),
                )
            }
            return result
        }

        @JvmStatic
        public fun describeError(context: Context, e: Exception): String {
            // ApiException is handled first so its status code picks the message. 400, 401 and 422
            // prefer a non-blank server message over the credentials string, while 404, 429 and
            // 500 to 599 always use fixed strings. Other codes use the server message or the HTTP
            // string formatted with the code.
            val apiEx = e as? ApiException
            if (apiEx != null) {
                val msg = apiEx.message
                return when (val code: Int = apiEx.statusCode) {
                    401, 400, 422 -> msg?.takeIf { string -> string.isNotBlank() } ?: context.getString(R.string.account_error_credentials)
                    404 -> context.getString(R.string.account_error_not_found)
                    429 -> context.getString(R.string.account_error_rate_limited)
                    in 500..599 -> context.getString(R.string.account_error_server)
                    else -> msg?.takeIf { string -> string.isNotBlank() } ?: context.getString(R.string.account_error_http, code)
                }
            }
            // Timeouts, unknown hosts, refused connections and any other IOException map to the
            // network string. Remaining exceptions show their localized message when it is
            // non-blank, and the generic string otherwise.
            val shouldUseNetworkMessage = e is SocketTimeoutException || e is UnknownHostException || e is ConnectException
            if (shouldUseNetworkMessage) {
                return context.getString(R.string.account_error_network)
            }
            val ioEx = e as? IOException
            if (ioEx != null) {
                return context.getString(R.string.account_error_network)
            }
            val localizedMessage = e.getLocalizedMessage()
            val friendlyMessage = localizedMessage?.takeIf { string -> string.isNotBlank() }
            if (friendlyMessage != null) {
                return friendlyMessage
            }
            return context.getString(R.string.account_error_generic)
        }

        // Reads the first four bytes as a big-endian int.
        @JvmStatic
        public fun readIntBigEndian(bytes: ByteArray): Int {
            // Example: [0x01, 0x02, 0x03, 0x04] gives 0x01020304. The first byte is not masked
            // because shl 24 pushes its sign-extended bits out of the Int, so [-1, 0, 0, 0] gives
            // -16777216; the other bytes are masked to 0..255 to stop sign extension. Bytes after
            // the fourth are ignored, and fewer than four throws "array too small: 3 < 4" style
            // messages.
            val length = bytes.size
            if (length < 4) {
                val message = formatTemplate("array too small: %s < %s", length, 4)
                throw IllegalArgumentException(message)
            }
            val first = bytes[0].toInt()
            val second = bytes[1].toInt()
            val third = bytes[2].toInt()
            return (bytes[3].toInt() and 0xff) or ((third and 0xff) shl 8) or (first shl 24) or ((second and 0xff) shl 16)
        }

        @JvmStatic
        public fun getPipActivity(): Activity? {
            // Returns the last started activity only while it is alive and in picture-in-picture
            // mode on API 24 or newer. Otherwise the reference is cleared, so a call made while
            // that activity is simply not in PiP also drops it until onActivityLifecycleChanged
            // sets it again.
            val activity = IptvApplication.lastActivity?.get() ?: return null
            val sdkVersion = Build.VERSION.SDK_INT
            val isApiValid = sdkVersion >= 24
            val isActive = isApiValid && !activity.isFinishing() && !activity.isDestroyed()
            val isPipMode = isActive && activity.isInPictureInPictureMode()
            if (isPipMode) {
                return activity
            }
            IptvApplication.lastActivity = null
            return null
        }

        @JvmStatic
        public fun getTrackedActivity(): Activity? {
            // Returns IptvApplication.trackedActivity only while it is neither finishing nor
            // destroyed, and otherwise clears the reference. A reference whose activity was
            // already collected returns null without being cleared.
            val activity = IptvApplication.trackedActivity?.get() ?: return null
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity
            }
            IptvApplication.trackedActivity = null
            return null
        }

        @JvmStatic
        public fun getColumnIndex(c: Cursor, name: String): Int {
            // Tries the exact name first, then the backtick-quoted form.
            val directIndex = c.getColumnIndex(name)
            if (directIndex >= 0) {
                return directIndex
            }
            val quotedIndex = c.getColumnIndex("`" + name + "`")
            if (quotedIndex >= 0) {
                return quotedIndex
            }
            val sdkVersion = Build.VERSION.SDK_INT
            // On API 25 and lower, and only for non-empty names, the method scans for columns
            // reported with a table prefix, so "id" matches "t.id" or "`t.id`". The length check
            // requires at least one character before the dot. The first matching index wins;
            // otherwise the result is -1.
            val canReflectAliasedColumns = sdkVersion <= 25 && name.isNotEmpty()
            if (!canReflectAliasedColumns) {
                return -1
            }
            val columnNames = c.getColumnNames()
            val dotSuffix = "." + name
            val quotedDotSuffix = ".$name`"
            for (i: Int in columnNames.indices) {
                val columnName = columnNames[i]
                val isMatchingAlias = columnName.length >= name.length + 2 &&
                    (columnName.endsWith(dotSuffix) || (columnName[0] == '`' && columnName.endsWith(quotedDotSuffix)))
                if (isMatchingAlias) {
                    return i
                }
            }
            return -1
        }
    }
}
