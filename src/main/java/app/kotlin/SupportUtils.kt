/*
 * Collects static helpers used across the app: parental-control checks against the active profile,
 * EPG timeline gap filling, on-device crash reports, a full-screen dialog for reordering and
 * hiding catalogue rows, database cursor and trigger helpers, and small view and intent builders.
 * The reorder dialog is the main flow. showReorderDialog builds the views and hands one set of Ref
 * holders (grabbed key, reset flag, adapter) to the adapter and the listeners. moveItem and
 * toggleItemVisibility edit the same working list and holders, and each ends with
 * updateReorderHint. Reflection-based shims cache what they resolve in companion fields, and
 * flushThemedResourceCache also records failed lookups so they are not repeated.
 */
package app.kotlin

import android.view.WindowManager
import app.cast.FourSlotClickHandler
import app.cast.SeekClickListener

import app.remote.PlaylistInfo
import app.remote.pairingNormalizeUrl

import app.addon.ui.FlaggedFocusRunnable
import app.addon.ui.RecyclerFocusTask
import app.addon.ui.RemoteKeyListener

import app.ui.AppearanceHelper
import app.ui.CatalogAdapter
import app.ui.CatalogItem
import app.ui.DialogKeyListener
import app.ui.DialogWidthLayout
import app.ui.DismissFocusListener
import app.ui.MultiActionClickListener
import app.ui.PaletteColors
import app.ui.PxConverter

import app.epg2.EpgSegment

import app.player.AddonPlayerAction

import app.host.HostActivity

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.AbstractWindowedCursor
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.os.Trace
import android.text.InputFilter
import android.text.TextUtils
import android.util.Log
import android.util.LongSparseArray
import android.util.Property
import android.util.SparseArray
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EdgeEffect
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.Insets
import androidx.core.os.BundleCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.EdgeEffectCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteQuery

import com.google.common.base.Strings

import coil.Coil
import coil.ImageLoader

import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.io.Reader
import java.io.Serializable
import java.io.StringWriter
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.Future

import kotlin.jvm.internal.Ref

import tv.mitalin.iptv.IptvApplication
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonAppearance
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.addon.AppUiTranslator
import tv.mitalin.iptv.addon.CatalogOrderMerger
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ProfileStore
import tv.mitalin.iptv.data.TimeWindow
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.ui.home.CentreScrollLinearLayoutManager
import tv.mitalin.iptv.ui.vod.StalkerVideoActivity
import tv.mitalin.iptv.util.DisplayHelper

/** Shared static helpers. */
abstract class SupportUtils {

    /**
     * Reads the view's current vertical translation; c() returns the matching property object, so
     * both address the same value.
     */
    fun b(view: View): Float = view.translationY

    /**
     * The TRANSLATION_Y property, for animators or other property-based code that drives the value
     * b() reads.
     */
    fun c(): Property<*, *> = View.TRANSLATION_Y

    abstract fun onFailed(throwable: Throwable)

    abstract fun onLoaded(controller: androidx.emoji2.text.MetadataRepo)

    abstract fun setAllCaps(allCaps: Boolean)

    abstract fun setEnabled(enabled: Boolean)

    abstract fun getFilters(filters: Array<InputFilter>): Array<InputFilter>

    companion object {
        @JvmField var actionBarMenuLookupDone: Boolean = false
        @JvmField var actionBarOnMenuKeyEvent: Method? = null
        @JvmField var dialogKeyListenerLookupDone: Boolean = false
        @JvmField var dialogKeyListenerField: Field? = null
        // True while the login screen is visible; background EPG work waits until it closes.
        @Volatile @JvmField var initialized: Boolean = false
        // Value of Trace.TRACE_TAG_APP, read by reflection; it is only meaningful once
        // isTagEnabledMethod is set, since isTraceEnabled fills both together.
        @JvmField var traceTagApp: Long = 0L
        @JvmField var isTagEnabledMethod: Method? = null
        @JvmField var cacheField: Field? = null
        @JvmField var cacheFieldLookupDone: Boolean = false
        // The resolved ThemedResourceCache class, or null. The flag below records that the lookup
        // was attempted, so a missing class is not searched for again.
        @JvmField var themedResourceCacheClass: Class<*>? = null
        @JvmField var themedCacheClassLookupDone: Boolean = false
        // The reflected mUnthemedEntries field, made accessible once. Its flag also stays set
        // after a failed lookup.
        @JvmField var unthemedEntriesField: Field? = null
        @JvmField var unthemedEntriesLookupDone: Boolean = false
        @JvmField var implField: Field? = null
        @JvmField var implFieldLookupDone: Boolean = false

        // Returns the first reason viewing is blocked, checking bedtime, then allowed hours, then
        // the daily screen-time limit, or null when none applies. Each check runs only when its
        // section exists and is enabled, and all checks use the device's local time.
        @JvmStatic fun getParentalBlockReason(context: Context): String? {
            val p = ParentalControl(context).activePolicy()
            val cal = Calendar.getInstance()
            // Maps the calendar weekday to the three-letter keys used by the custom schedules; any
            // value not listed, in practice Sunday, becomes "sun".
            val today = when (cal.get(Calendar.DAY_OF_WEEK)) {
                Calendar.MONDAY -> "mon"; Calendar.TUESDAY -> "tue"; Calendar.WEDNESDAY -> "wed"
                Calendar.THURSDAY -> "thu"; Calendar.FRIDAY -> "fri"
                Calendar.SATURDAY -> "sat"; else -> "sun"
            }
            // Minutes since local midnight, e.g. 21:30 gives 21*60+30 = 1290.
            val mins = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
            val allDays = listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun")
            val todayIdx = allDays.indexOf(today)
            // Adding 6 modulo 7 steps back one day with wrap-around: Monday at index 0 gives
            // (0+6)%7 = 6, which is "sun".
            val prevDay = allDays[(todayIdx + 6) % 7]

            p.bedTime?.takeIf { it.enabled }?.let { bt ->
                val todayWin  = if (bt.mode == "custom") bt.custom[today]   else null
                // In custom mode a day with no entry falls back to the daily window. The previous
                // day's window is passed to isTimeInWindow alongside today's.
                val prevWin   = if (bt.mode == "custom") bt.custom[prevDay] else null
                // Inside the bedtime window means blocked.
                if (AppHelpers.isTimeInWindow(mins,
                        todayWin ?: TimeWindow(bt.dailyStart, bt.dailyEnd),
                        prevWin  ?: TimeWindow(bt.dailyStart, bt.dailyEnd))) {
                    return "Bedtime is active. Viewing is not permitted at this time."
                }
            }
            p.allowedTimes?.takeIf { it.enabled }?.let { at ->
                val todayWin  = if (at.mode == "custom") at.custom[today]   else null
                val prevWin   = if (at.mode == "custom") at.custom[prevDay] else null
                // The test is inverted here: being outside the allowed window blocks.
                if (!AppHelpers.isTimeInWindow(mins,
                        todayWin ?: TimeWindow(at.dailyStart, at.dailyEnd),
                        prevWin  ?: TimeWindow(at.dailyStart, at.dailyEnd))) {
                    return "Viewing is outside this profile's allowed hours."
                }
            }
            p.screenTime?.takeIf { it.enabled }?.let { st ->
                val limit = (if (st.mode == "custom" && st.custom.containsKey(today))
                    st.custom[today] else null) ?: st.dailyMinutes
                // The limit is a per-day minute count, taken from the custom table when it has
                // today's key and from dailyMinutes otherwise; e.g. 90 is printed below as 1h 30m.
                val prefs = context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
                val active = prefs.getString("active_profile", "Default") ?: "Default"
                // Used minutes are stored per profile under mins_<profile>, with one date key for
                // the whole file. This method only reads them, apart from the daily reset.
                val sp  = context.getSharedPreferences("parental_screen_time", Context.MODE_PRIVATE)
                val td  = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
                // A new day resets the stored minutes.
                val used = if (sp.getString("date", "") != td) {
                    // Clearing the whole file drops every profile's count, not just the active
                    // one's. The new date is written and the count is then taken as zero.
                    sp.edit().clear().putString("date", td).apply()
                    0
                } else sp.getInt("mins_$active", 0)
                // With a limit of 0 this check blocks at once, even on a fresh day.
                if (used >= limit) {
                    return "Daily screen time limit of ${limit / 60}h ${limit % 60}m has been reached."
                }
            }
            return null
        }

        // Turns one channel's programmes into a gap-free, non-overlapping run of segments covering
        // startUnix to endUnix, with null-programme segments as fillers. Worked case: window
        // 1000–5000 with programmes 1000–2000, 2030–3000 and 4000–6000 gives (1000–2000,p1), then
        // (2000–3000,p2) with the 30 s gap absorbed, then a filler 3000–4000, then (4000–5000,p3)
        // clipped at the window end.
        @JvmStatic fun fillProgrammeGaps(
            grid: List<EpgTimelineProgramme>,
            startUnix: Long,
            endUnix: Long,
        ): List<EpgSegment> {
            // An empty or inverted window yields no segments at all, not a filler.
            if (endUnix <= startUnix) return emptyList()

            // Sort only when the grid arrives out of order.
            var prev = Long.MIN_VALUE
            // all() stops at the first programme that starts before its predecessor, so a sorted
            // grid is checked in one pass and reused without a copy.
            val inputSorted = grid.all { p -> if (p.startUnix < prev) false else { prev = p.startUnix; true } }
            val sortedGrid = if (inputSorted) grid else grid.sortedBy { it.startUnix }

            // With no programmes the whole window becomes one filler.
            if (sortedGrid.isEmpty()) return listOf(EpgSegment(startUnix, endUnix, null))

            val result = ArrayList<EpgSegment>(sortedGrid.size + 4)
            var cursor = startUnix

            for (p in sortedGrid) {
                // Each programme is clamped to the window. A programme that ends at or before the
                // start, or begins at or after the end, is dropped.
                val slotStart = p.startUnix.coerceAtLeast(startUnix)
                val slotEnd   = p.endUnix.coerceAtMost(endUnix)
                if (slotEnd <= startUnix || slotStart >= endUnix) continue
                // A programme that overlaps the previous one is clipped at its front to the
                // cursor, so emitted segments never overlap.
                // A programme that lies entirely inside an earlier one is skipped.
                if (slotStart < cursor && slotEnd <= cursor) continue
                // cursor is the end of the last emitted segment, and realStart is never allowed
                // below it.
                var realStart = slotStart.coerceAtLeast(cursor)
                if (realStart > cursor) {
                    // Gaps shorter than a minute after the first slot get no filler;
                    // the programme is pulled back to the cursor instead.
                    if (realStart - cursor < 61L && cursor > startUnix) {
                        // E.g. with the cursor at 2000 and a programme starting at 2060, the 60 s
                        // gap is closed by starting the programme at 2000. While the cursor is
                        // still startUnix, even a 30 s gap becomes a filler instead.
                        realStart = cursor
                    } else {
                        // Gaps of 61 s or more, and any gap before the first emitted programme,
                        // become a filler segment.
                        result.add(EpgSegment(cursor, realStart, null))
                    }
                }
                // Zero-length programmes get a width of at least one second.
                val slotEndSafe = if (slotEnd <= realStart) realStart + 1 else slotEnd
                if (slotEndSafe > realStart) {
                    result.add(EpgSegment(realStart, slotEndSafe, p))
                    // The cursor only moves forward, which keeps segments in order and makes the
                    // overlap checks above work.
                    cursor = slotEndSafe
                }
            }
            // A trailing filler covers the time after the last programme up to endUnix.
            if (cursor < endUnix) result.add(EpgSegment(cursor, endUnix, null))
            if (result.isEmpty()) result.add(EpgSegment(startUnix, endUnix, null))
            return result
        }

        // Writes a text report with time, thread, app version, device and full stack trace into
        // files/crash_reports. Afterwards at most ten crash_*.txt files remain: the nine newest
        // old ones plus the new one. An I/O error from writing propagates to the caller.
        @JvmStatic fun writeCrashReport(context: Context, thread: Thread, throwable: Throwable) {
            // Opt-in: only persist crash reports when the user has the toggle on.
            if (!AddonLayoutStore(context).sentryReportsEnabled) return
            val dir = File(context.filesDir, "crash_reports").apply { mkdirs() }
            // Delete all but nine of the existing reports.
            dir.listFiles { f -> f.name.startsWith("crash_") && f.name.endsWith(".txt") }
                ?.sortedByDescending { it.lastModified() }
                ?.drop(9)
                ?.forEach { runCatching { it.delete() } }
            // The file name has one-second resolution, so a second report within the same second
            // reuses the name and replaces the first.
            val stamp    = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val crashMpFile : File = File(dir, "crash_$stamp.txt")
            // A failed version lookup and a null versionName both give "?".
            val appVersion = runCatching {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"
            }.getOrDefault("?")
            // printStackTrace into a StringWriter captures the trace, including its cause chain,
            // as text.
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            throwable.printStackTrace(pw)
            pw.flush()
            val stackTrace = sw.toString()
            crashMpFile.writeText(
                buildString {
                    appendLine("time: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())}")
                    appendLine("thread: ${thread.name}")
                    appendLine("app: ${context.packageName} $appVersion")
                    appendLine("device: ${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE}, API ${Build.VERSION.SDK_INT})")
                    appendLine()
                    appendLine(stackTrace)
                }
            )
        }

        // Thin wrapper over Kotlin's lazy with an explicit thread-safety mode, callable as a
        // static method from Java.
        @JvmStatic fun <T> createLazyByMode(mode: LazyThreadSafetyMode, initializer: () -> T): Lazy<T> =
            lazy(mode, initializer)

        // Static wrapper over EdgeEffectCompat.onPullDistance that returns the distance it reports
        // as consumed.
        @JvmStatic fun onPullDistance(effect: EdgeEffect, deltaDistance: Float, displacement: Float): Float =
            EdgeEffectCompat.onPullDistance(effect, deltaDistance, displacement)

        // Reports whether app-level tracing is on. While no reflected method is cached, it first
        // tries the public Trace.isEnabled(). If that call is missing on the platform, the error
        // is swallowed and the hidden isTagEnabled(TRACE_TAG_APP) is resolved by reflection,
        // cached and used.
        @JvmStatic fun isTraceEnabled(): Boolean {
            var enabled = false
            try {
                if (isTagEnabledMethod == null) {
                    return Trace.isEnabled()
                }
            } catch (e: NoSuchMethodError) {
            } catch (e: NoClassDefFoundError) {
            }
            // Fall back to the hidden isTagEnabled(long), resolved once and cached.
            try {
                if (isTagEnabledMethod == null) {
                    traceTagApp = Trace::class.java.getField("TRACE_TAG_APP").getLong(null)
                    isTagEnabledMethod = Trace::class.java.getMethod("isTagEnabled", java.lang.Long.TYPE)
                }
                // Tag and method are stored together. Once the method is non-null, later calls
                // skip Trace.isEnabled() and come straight here.
                enabled = isTagEnabledMethod!!.invoke(null, traceTagApp) as Boolean
            } catch (e: Exception) {
                // An exception thrown inside isTagEnabled itself is rethrown as is when it is a
                // RuntimeException and wrapped otherwise. Lookup failures are only logged and
                // yield false.
                if (e is InvocationTargetException) {
                    val cause = e.cause
                    if (cause is RuntimeException) throw cause
                    throw RuntimeException(cause)
                }
                Log.v("Trace", "Unable to call isTagEnabled via reflection", e)
            }
            return enabled
        }

        // Runs a Room query and, when backfillCursor is set, makes sure the caller gets a cursor
        // with all rows in memory. Example: 5000 matching rows with a window holding 2000 lead to
        // a full copy. If the window already holds all 5000 rows, or the cursor is not windowed,
        // the original cursor is returned untouched.
        @JvmStatic fun queryCopyingWindowedCursor(
            db: RoomDatabase,
            query: SupportSQLiteQuery,
            backfillCursor: Boolean
        ): Cursor {
            val cursor: Cursor = db.query(query, null)
            if (!backfillCursor || cursor !is AbstractWindowedCursor) return cursor
            val count = cursor.getCount()
            // Without a window the row count itself is used, so the copy is skipped.
            val rows = if (cursor.hasWindow()) cursor.getWindow().numRows else count
            if (rows >= count) return cursor
            // The window holds only part of the rows, so copy everything into memory.
            val safeCursor: MatrixCursor
            // use closes the original cursor after copying, so only the MatrixCursor stays open.
            cursor.use {
                safeCursor = MatrixCursor(it.columnNames, it.getCount())
                while (it.moveToNext()) {
                    val os = arrayOfNulls<Any>(it.columnCount)
                    for (i in 0 until it.columnCount) {
                        // Each cell keeps its SQLite storage type: integers as Long, floats as
                        // Double, text as String and blobs as byte arrays. Any other type code
                        // aborts the copy.
                        os[i] = when (it.getType(i)) {
                            Cursor.FIELD_TYPE_NULL -> null
                            Cursor.FIELD_TYPE_INTEGER -> it.getLong(i)
                            Cursor.FIELD_TYPE_FLOAT -> it
                                            .getDouble(i)
                            Cursor.FIELD_TYPE_STRING -> it
                                            .getString(i)
                            Cursor.FIELD_TYPE_BLOB -> it
                                    .getBlob(i)
                            else -> throw IllegalStateException()
                        }
                    }
                    safeCursor.addRow(os)
                }
            }
            return safeCursor
        }

        // Reads 8192-char chunks until read() returns -1 and returns them joined; an empty reader
        // gives an empty string. The reader is not closed here, so the caller keeps ownership of
        // it.
        @JvmStatic @Throws(IOException::class) fun readFully(reader: Reader): String {
            val writer = StringWriter()
            val buffer = CharArray(8192)
            var read = reader.read(buffer)
            while (read >= 0) {
                writer.write(buffer, 0, read)
                read = reader.read(buffer)
            }
            return writer.toString()
        }

        // Builds and shows a full-screen dialog for reordering rows and for showing or hiding
        // them, then returns. Results arrive only through onSave, driven by the Save handler.
        // Edits go to workingItems, a shallow copy, so the caller's list keeps its order until
        // then.
        @JvmStatic fun showReorderDialog(
            context: Context,
            title: String,
            items: ArrayList<CatalogItem>,
            defaults: List<String>,
            useAddonTheme: Boolean,
            returnFocusView: View?,
            onSave: (List<String>, Set<String>, Boolean) -> Unit
        ) {
            val px = PxConverter(context, 0)
            val tv = DisplayHelper.isTvMode(context)
            val compact = DisplayHelper.isCompactScreen(context)
            val store = AddonLayoutStore(context)
            // The add-on accent applies only with useAddonTheme and a theme other than graphite.
            // Otherwise the app theme attribute is resolved, with a fallback colour.
            val accent = if (useAddonTheme && store.colorTheme != "graphite") {
                AddonAppearance.accentFor(store.colorTheme)
            } else {
                AppearanceHelper.resolveThemeColor(context, R.attr.themeAccent, Color.parseColor("#00E5FF"))
            }
            // Page and card colours switch to fixed dark values only when AMOLED mode and AMOLED
            // surfaces are both on.
            val background = if (useAddonTheme && store.amoledMode && store.amoledSurfacesMode) {
                -16777216
            } else {
                // The OR forces the resolved colour fully opaque, so a translucent theme value
                // cannot show through the panel.
                AppearanceHelper.resolveThemeColor(context, R.attr.themePage, Color.parseColor("#0E131D")) or 0xff000000.toInt()
            }
            val surface = if (useAddonTheme && store.amoledMode && store.amoledSurfacesMode) {
                Color.parseColor("#0B0E14")
            } else {
                0xff000000.toInt() or AppearanceHelper.resolveThemeColor(context, R.attr.themeCard, Color.parseColor("#181F2C"))
            }
            val highlight = AppearanceHelper.resolveAttrColor(context, R.attr.themeAccentSurface, Color.parseColor("#12313D"))
            val border = Color.parseColor("#2A3648")
            val mutedText = Color.parseColor("#9AA6B8")
            val appFont = store.appFont
            val palette = PaletteColors(background, surface, highlight, accent, border, mutedText, appFont)
            // Only the three known font names map to a typeface. Any other value leaves null, and
            // setTypeface then falls back to the default family with the requested style.
            val typeface: Typeface? = when (appFont) {
                "serif" -> Typeface.SERIF
                "sans" -> Typeface.SANS_SERIF
                "mono" -> Typeface.MONOSPACE
                else -> null
            }
            val workingItems = ArrayList(items)
            // These Ref holders are the dialog's shared state: the adapter, the listeners,
            // moveItem and toggleItemVisibility all receive the same instances. grabbedKey holds
            // the normalised key of the row being moved, or null.
            val grabbedKey = Ref.ObjectRef<String?>()
            // moveItem and toggleItemVisibility clear this flag; while it is set,
            // updateReorderHint shows the reset prompt.
            val resetPending = Ref.BooleanRef()
            val dialog = Dialog(context, R.style.Theme_Mitalin_Dialog_FullScreen)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
            val root = FrameLayout(context)
            root.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            val touchMode = !tv
            // Only in touch mode does a tap on the dimmed area dismiss the dialog; on TV the root
            // is not clickable.
            root.isClickable = touchMode
            root.isFocusable = false
            root.setOnClickListener { dialog.dismiss() }
            val panel = DialogWidthLayout(context, dialog, px, tv)
            panel.orientation = LinearLayout.VERTICAL
            // The clickable panel consumes taps inside it, so they never reach the root's dismiss
            // listener.
            panel.isClickable = true
            panel.isFocusable = false
            panel.background = createRoundedDrawable(px, background, 18, border, 1)
            panel.clipToOutline = true
            val horizontalPadding = px(if (compact) 14 else 20)
            val verticalPadding = px(if (compact) 14 else 16)
            panel.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)

            val header = LinearLayout(context)
            header.orientation = LinearLayout.HORIZONTAL
            header.gravity = Gravity.CENTER_VERTICAL
            val titleView = TextView(context)
            titleView.text = title
            titleView.textSize = if (compact) 17.0f else 19.0f
            titleView.setTextColor(-1)
            titleView.setTypeface(typeface, Typeface.BOLD)
            titleView.maxLines = 1
            val ellipsize = TextUtils.TruncateAt.END
            titleView.ellipsize = ellipsize
            val countBadge = TextView(context)
            countBadge.textSize = 11.5f
            countBadge.setTextColor(accent)
            countBadge.setTypeface(typeface, Typeface.BOLD)
            countBadge.background = createRoundedDrawable(
                px, ColorUtils.setAlphaComponent(accent, 28), 999, ColorUtils.setAlphaComponent(accent, 90), 1
            )
            countBadge.setPadding(px(10), px(4), px(10), px(4))
            val titleParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
            titleParams.marginEnd = px(10)
            header.addView(titleView, titleParams)
            header.addView(countBadge, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            panel.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

            val hintView = TextView(context)
            hintView.textSize = 12.0f
            hintView.setTextColor(mutedText)
            hintView.setTypeface(typeface, Typeface.NORMAL)
            hintView.maxLines = 2
            hintView.ellipsize = ellipsize
            hintView.setPadding(0, px(6), 0, px(10))
            panel.addView(hintView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

            val list = RecyclerView(context, null)
            list.layoutManager = if (tv) CentreScrollLinearLayoutManager(context, 0, 8) else LinearLayoutManager(context)
            // With no item animator, changes notified by moveItem and toggleItemVisibility appear
            // without animation.
            list.itemAnimator = null
            list.clipToPadding = false
            list.isVerticalScrollBarEnabled = touchMode
            list.setPadding(0, px(2), 0, px(2))
            val topDivider = View(context)
            topDivider.setBackgroundColor(Color.parseColor("#1FFFFFFF"))
            val bottomDivider = View(context)
            bottomDivider.setBackgroundColor(Color.parseColor("#1FFFFFFF"))
            // coerceAtLeast(1) keeps the divider visible even if the conversion rounds down to
            // zero.
            panel.addView(topDivider, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(1).coerceAtLeast(1)))
            val listParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f)
            listParams.topMargin = px(6)
            listParams.bottomMargin = px(6)
            panel.addView(list, listParams)
            panel.addView(bottomDivider, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(1).coerceAtLeast(1)))

            val buttonRow = LinearLayout(context)
            buttonRow.orientation = LinearLayout.HORIZONTAL
            buttonRow.gravity = Gravity.CENTER_VERTICAL
            buttonRow.setPadding(0, px(10), 0, 0)
            val resetButton = createDialogButton(context, compact, typeface, px, palette, "Reset", false)
            val spacer = View(context)
            val cancelButton = createDialogButton(context, compact, typeface, px, palette, "Cancel", false)
            val saveButton = createDialogButton(context, compact, typeface, px, palette, "Save", true)
            resetButton.id = View.generateViewId()
            cancelButton.id = View.generateViewId()
            saveButton.id = View.generateViewId()
            // On TV the buttons are linked left and right explicitly, so D-pad focus moves in the
            // fixed order Reset, Cancel, Save.
            if (tv) {
                saveButton.nextFocusLeftId = cancelButton.id
                cancelButton.nextFocusRightId = saveButton.id
                cancelButton.nextFocusLeftId = resetButton.id
                resetButton.nextFocusRightId = cancelButton.id
            }
            buttonRow.addView(resetButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, px(42)))
            buttonRow.addView(spacer, LinearLayout.LayoutParams(0, 1, 1.0f))
            val cancelParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, px(42))
            cancelParams.marginEnd = px(8)
            buttonRow.addView(cancelButton, cancelParams)
            buttonRow.addView(saveButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, px(42)))
            panel.addView(buttonRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

            // The adapter is given the holder it is stored in, so the holder is filled right after
            // construction. Listeners created later reach the adapter through it.
            val adapterRef = Ref.ObjectRef<RecyclerView.Adapter<*>>()
            val adapter = CatalogAdapter(
                workingItems, context, px, tv, typeface, compact, palette, grabbedKey, resetPending, adapterRef,
                countBadge, hintView, saveButton, list
            )
            adapterRef.element = adapter
            list.adapter = adapter
            // Sets the initial count and hint before any interaction.
            updateReorderHint(workingItems, countBadge, true, grabbedKey, hintView, palette, resetPending, tv)
            resetButton.setOnClickListener(
                MultiActionClickListener(
                    grabbedKey, workingItems, defaults, resetPending, adapterRef, tv, list, countBadge, hintView, palette
                )
            )
            cancelButton.setOnClickListener { dialog.dismiss() }
            saveButton.setOnClickListener(FourSlotClickHandler(resetPending, workingItems, dialog, onSave))
            if (tv) {
                val keyListener = RemoteKeyListener(workingItems, 5, list)
                resetButton.setOnKeyListener(keyListener)
                cancelButton.setOnKeyListener(keyListener)
                saveButton.setOnKeyListener(keyListener)
            }
            dialog.setOnKeyListener(
                DialogKeyListener(tv, grabbedKey, workingItems, adapterRef, countBadge, hintView, palette, resetPending)
            )

            // Width on TV is 66% of the screen, capped at px(640) and at the screen width minus
            // px(96), with that second cap never below px(320). E.g. a 1920 px wide screen at
            // density 1 gives 1267, capped to 640. Tablets start at 560 dp and phones at 480 dp,
            // each limited to the screen width minus 32 dp.
            var width: Int
            var maxWidth: Int
            if (tv) {
                width = (DisplayHelper.getScreenWidth(context) * 0.66f).toInt()
                val widthCap = px(640)
                if (width > widthCap) width = widthCap
                maxWidth = DisplayHelper.getScreenWidth(context) - px(96)
                val minWidth = px(320)
                if (maxWidth < minWidth) maxWidth = minWidth
                if (width > maxWidth) width = maxWidth
            } else if (DisplayHelper.isTablet(context)) {
                width = DisplayHelper.dpToPx(context, 560)
                if (!DisplayHelper.isTvMode(context)) {
                    maxWidth = DisplayHelper.getScreenWidth(context) - DisplayHelper.dpToPx(context, 32)
                    if (maxWidth < 1) maxWidth = 1
                    if (width > maxWidth) width = maxWidth
                }
            } else {
                width = DisplayHelper.dpToPx(context, 480)
                if (!DisplayHelper.isTvMode(context)) {
                    maxWidth = DisplayHelper.getScreenWidth(context) - DisplayHelper.dpToPx(context, 32)
                    if (maxWidth < 1) maxWidth = 1
                    if (width > maxWidth) width = maxWidth
                }
            }
            // Height is estimated from rows of 53 (TV) or 59 units plus 164 for header, hint and
            // buttons, and an empty list counts as one row. E.g. five TV rows give 5*53+164 = 429
            // before conversion, which is used unless the screen limit is smaller.
            val rowHeight = px(if (tv) 53 else 59)
            val chromeHeight = px(164)
            val size = workingItems.size
            val contentHeight = (if (size < 1) 1 else size) * rowHeight + chromeHeight
            var height: Int
            // From eight rows on, the dialog takes the full available height instead, capped at
            // 580 (TV) or 660 units.
            if (workingItems.size >= 8) {
                val window = dialog.window
                height = computeMaxDialogHeight(context, tv, px, window?.decorView)
                val heightCap = px(if (tv) 580 else 660)
                if (height > heightCap) height = heightCap
            } else {
                val window = dialog.window
                val maxHeight = computeMaxDialogHeight(context, tv, px, window?.decorView)
                height = if (contentHeight > maxHeight) maxHeight else contentHeight
            }
            root.addView(panel, FrameLayout.LayoutParams(width, height, Gravity.CENTER))
            // applyToViewTree runs after every view has been added, so the whole tree is passed to
            // it.
            AppUiTranslator.applyToViewTree(root)
            dialog.setContentView(root)
            dialog.setOnDismissListener(DismissFocusListener(returnFocusView, 0))
            dialog.show()
            val window = dialog.window
            if (window != null) {
                window.setBackgroundDrawable(ColorDrawable(-1946157056))
                // The window is stretched to full screen; the panel's own size comes from its
                // FrameLayout params with Gravity.CENTER.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                window.setGravity(Gravity.CENTER)
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
            }
            // On TV with rows, focus goes to the list once it can run on the list's queue. With no
            // rows, Cancel gets focus instead.
            if (tv && !workingItems.isEmpty()) {
                list.post(RecyclerFocusTask(list, 1))
                return
            }
            if (tv) {
                cancelButton.requestFocus()
            }
        }

        // Usable dialog height: screen height minus the top and bottom insets and a margin of 56
        // (TV) or 24 units, never below px(260). When no insets are known on a non-TV device, a
        // further px(64) is reserved. E.g. a 1080 px screen on TV with no insets at density 1
        // gives 1080 - 0 - 0 - 56 = 1024.
        @JvmStatic fun computeMaxDialogHeight(context: Context, tv: Boolean, px: PxConverter, decorView: View?): Int {
            val screenHeight = DisplayHelper.getScreenHeight(context)
            // Without a decor view, or when it reports no insets, the insets count as zero.
            val insets: Insets? = if (decorView != null) {
                val windowInsets: WindowInsetsCompat? = ViewCompat.getRootWindowInsets(decorView)
                windowInsets?.getInsets(15)
            } else {
                null
            }
            val systemBars = (insets?.top ?: 0) + (insets?.bottom ?: 0)
            val available = screenHeight - systemBars -
                (if (systemBars == 0 && !tv) px(64) else 0) - px(if (tv) 56 else 24)
            val minHeight = px(260)
            if (available < minHeight) return minHeight
            return available
        }

        // Buttons are focusable for D-pad navigation but not in touch mode, so a tap clicks at
        // once instead of first taking focus.
        @JvmStatic fun createDialogButton(
            context: Context,
            compact: Boolean,
            typeface: Typeface?,
            px: PxConverter,
            palette: PaletteColors,
            label: String,
            primary: Boolean
        ): TextView {
            val view = TextView(context)
            view.text = label
            view.textSize = if (compact) 13.5f else 14.0f
            view.setTypeface(typeface, Typeface.BOLD)
            view.gravity = Gravity.CENTER
            view.setMinHeight(px(42))
            view.setPadding(px(16), px(8), px(16), px(8))
            view.isFocusable = true
            view.isFocusableInTouchMode = false
            view.isClickable = true
            // The primary button is filled with the accent, and its text colour flips at luminance
            // 0.42 to contrast with light or dark accents. The focused state adds a 2-unit stroke;
            // the default state passes stroke colour 0 and so has none.
            if (primary) {
                val fill = palette.accent
                view.setTextColor(if (ColorUtils.calculateLuminance(fill) > 0.42) -16777216 else -1)
                val drawable = StateListDrawable()
                // Order matters here: StateListDrawable uses the first matching state, and the
                // empty state set matches everything, so it must come last.
                drawable.addState(intArrayOf(android.R.attr.state_focused), createRoundedDrawable(px, fill, 10, -1, 2))
                drawable.addState(IntArray(0), createRoundedDrawable(px, fill, 10, 0, 1))
                view.background = drawable
                return view
            }
            view.setTextColor(-1)
            // Secondary buttons use the shared drawable resource for their states.
            view.setBackgroundResource(R.drawable.btn_epg_play_bg)
            return view
        }

        // Radius and stroke width are in units converted by px. A stroke colour of 0 means no
        // stroke, so a fully transparent stroke cannot be requested. The count badge passes radius
        // 999 to get fully rounded ends.
        @JvmStatic fun createRoundedDrawable(
            px: PxConverter,
            color: Int,
            radius: Int,
            strokeColor: Int,
            strokeWidth: Int
        ): GradientDrawable {
            val drawable = GradientDrawable()
            drawable.setColor(color)
            drawable.cornerRadius = px(radius).toFloat()
            if (strokeColor != 0) {
                drawable.setStroke(px(strokeWidth), strokeColor)
            }
            return drawable
        }

        // Refreshes the count badge and the hint. The hint follows a fixed priority: a grabbed
        // row, then a pending reset, then the idle TV or touch instructions. With showVisibility
        // the badge reads shown/total, e.g. 3 of 5 visible gives "3 / 5"; otherwise it shows only
        // the total.
        @JvmStatic fun updateReorderHint(
            items: List<CatalogItem>,
            countView: TextView,
            showVisibility: Boolean,
            grabbedKey: Ref.ObjectRef<String?>,
            hintView: TextView,
            palette: PaletteColors,
            resetPending: Ref.BooleanRef,
            tv: Boolean
        ) {
            val shown = items.count { it.visible }
            countView.text = if (showVisibility) "$shown / ${items.size}" else items.size.toString()
            val key = grabbedKey.element
            var grabbed: CatalogItem? = null
            if (key != null) {
                // grabbedKey is compared against normalised keys, so it must be stored normalised.
                // If no row matches, the grabbed hint is skipped.
                grabbed = items.firstOrNull { CatalogOrderMerger.normalizeCatalogKey(it.key) == key }
            }
            if (grabbed != null) {
                hintView.text = "Moving \"${grabbed.title}\" \u2022 Press \u25b2\u25bc to move, OK or Back to place"
                hintView.setTextColor(palette.accent)
                return
            }
            if (resetPending.element) {
                hintView.text = "Reset to provider default \u2022 Press Save to apply"
                hintView.setTextColor(palette.accent)
                return
            }
            if (tv) {
                hintView.text = if (showVisibility) "Press OK to grab and move with \u25b2\u25bc \u2022 Press \u25c0\u25b6 to show or hide"
                    else "Press OK to grab and move with \u25b2\u25bc"
                hintView.setTextColor(palette.mutedText)
                return
            }
            hintView.text = if (showVisibility) "Use \u25b2 \u25bc to reorder \u2022 Tap Shown/Hidden to toggle visibility"
                else "Use \u25b2 \u25bc to set the display order"
            hintView.setTextColor(palette.mutedText)
        }

        // Decides whether the active profile may use a playlist. Profiles of kind addons_only are
        // always refused. Others are allowed when the policy mode is all, or when it is selected
        // and the id is in the profile's allowed set; any other mode refuses.
        @JvmStatic fun isPlaylistAllowed(context: Context, playlistId: Long): Boolean {
            val kindPrefs = context.getSharedPreferences("profile_kind", Context.MODE_PRIVATE)
            val profilePrefs = context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
            val active = profilePrefs.getString("active_profile", "Default")
            // An unset active profile name and an unset kind default to Default and default.
            val kind = kindPrefs.getString("profile_" + (active ?: "Default"), "default")
            if ((kind ?: "default") != "addons_only") {
                val policy = ParentalControl(context).activePolicy()
                val profiles = ProfileStore(context)
                val activeProfile = context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE).getString("active_profile", "Default")
                val allowed = profiles.getAllowedPlaylists(activeProfile ?: "Default")
                // && binds tighter than ||, so the allowed-set check applies only to the selected
                // mode.
                if (policy.playlistMode == "all" || policy.playlistMode == "selected" && allowed.contains(playlistId)) {
                    return true
                }
            }
            return false
        }

        // Moves one row by delta, then refreshes the adapter, hint, scroll position and focus. An
        // out-of-range source or target does nothing, so moving the first row up is a silent
        // no-op.
        @JvmStatic fun moveItem(
            items: ArrayList<CatalogItem>,
            resetPending: Ref.BooleanRef,
            adapterRef: Ref.ObjectRef<RecyclerView.Adapter<*>>,
            list: RecyclerView,
            countView: TextView,
            grabbedKey: Ref.ObjectRef<String?>,
            hintView: TextView,
            palette: PaletteColors,
            tv: Boolean,
            from: Int,
            delta: Int
        ) {
            val to = from + delta
            if (from >= 0 && from < items.size && to >= 0 && to < items.size) {
                // Inserting at to after the removal lands the row on its target. E.g. [A,B,C,D]
                // with from 1 and delta +1 removes B to give [A,C,D], then inserts at 2, giving
                // [A,C,B,D].
                items.add(to, items.removeAt(from))
                // A manual change cancels any pending reset.
                resetPending.element = false
                adapterRef.element.notifyItemMoved(from, to)
                val min = Math.min(from, to)
                val max = Math.max(from, to)
                // Every row between the two positions is rebound because their indices shifted;
                // e.g. a move from 4 to 1 refreshes 4 rows starting at 1.
                adapterRef.element.notifyItemRangeChanged(min, max - min + 1)
                updateReorderHint(items, countView, true, grabbedKey, hintView, palette, resetPending, tv)
                list.scrollToPosition(to)
                // Focus is restored on a later pass of the list's message queue, after the scroll
                // and the rebind.
                list.post(FlaggedFocusRunnable(tv, list, to))
            }
        }

        // Flips one row's visible flag, clears a pending reset and refreshes that row and the
        // hint. An invalid index is ignored.
        @JvmStatic fun toggleItemVisibility(
            items: ArrayList<CatalogItem>,
            resetPending: Ref.BooleanRef,
            adapterRef: Ref.ObjectRef<RecyclerView.Adapter<*>>,
            countView: TextView,
            grabbedKey: Ref.ObjectRef<String?>,
            hintView: TextView,
            palette: PaletteColors,
            tv: Boolean,
            index: Int
        ) {
            if (index >= 0 && index < items.size) {
                val item = items[index]
                // The item is replaced by a copy rather than changed in place.
                items[index] = item.copy(visible = !item.visible)
                resetPending.element = false
                adapterRef.element.notifyItemChanged(index)
                updateReorderHint(items, countView, true, grabbedKey, hintView, palette, resetPending, tv)
            }
        }

        @JvmStatic fun getEdgeEffectDistance(effect: EdgeEffect): Float =
            EdgeEffectCompat.getDistance(effect)

        // Returns false for ids that are not Stalker VOD or series ids, so the caller can handle
        // them another way. Otherwise it returns true, whether it launched the player or only
        // showed a toast because no resume entry was found.
        @JvmStatic fun openStalkerTitle(activity: HostActivity, vodId: String, restart: Boolean): Boolean {
            if (!vodId.startsWith("vod_stalker_") && !vodId.startsWith("series_stalker_")) return false
            val id = ChannelHelper.findStalkerResume(activity, vodId) ?: run {
                Toast.makeText(activity, "Open this title again from its Stalker playlist.", Toast.LENGTH_LONG).show()
                return true
            }
            activity.startActivity(
                createStalkerVideoIntent(activity, id.playlist, id.series)
                    .putExtra("stalker_resume", vodId)
                    .putExtra("stalker_restart", restart)
            )
            return true
        }

        // The activity receives the playlist id and a series flag; openStalkerTitle adds the
        // resume id and the restart flag on top.
        @JvmStatic fun createStalkerVideoIntent(context: Context, playlistId: Long, series: Boolean): Intent =
            Intent(context, StalkerVideoActivity::class.java).putExtra("playlist", playlistId).putExtra("series", series)

        // Replaces the activity's whole content with a black message screen whose only action,
        // Back, finishes the activity. Padding values here are raw pixels, not dp.
        @JvmStatic fun showMessageScreen(activity: Activity, message: String) {
            val root = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setBackgroundColor(Color.BLACK)
                setPadding(40, 40, 40, 40)
            }
            root.addView(TextView(activity).apply {
                text = message; textSize = 20f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
            })
            val backBtn = TextView(activity).apply {
                text = "Back"; textSize = 18f; setTextColor(Color.WHITE)
                setPadding(32, 16, 32, 16)
                background = ContextCompat.getDrawable(activity, R.drawable.btn_epg_play_bg)
                isFocusable = true; isFocusableInTouchMode = true
                setOnClickListener { activity.finish() }
            }
            // Focus is requested once the button has been added and attached, so D-pad users land
            // on it.
            backBtn.post { backBtn.requestFocus() }
            root.addView(backBtn)
            activity.setContentView(root)
        }

        // The finished list is read-only, like the result of buildList.
        @JvmStatic fun <E> freezeList(builder: MutableList<E>): List<E> = Collections.unmodifiableList(builder)

        // Builds the backtick-quoted name of a Room table-modification trigger; e.g. table users
        // with operation INSERT gives `room_table_modification_trigger_users_INSERT`.
        @JvmStatic fun roomTriggerName(tableName: String, operation: String): String =
            "`room_table_modification_trigger_${tableName}_$operation`"

        // Drops every trigger whose name starts with room_fts_content_sync_. Names are collected
        // and the cursor closed before any DROP runs, so sqlite_master is not changed while it is
        // being read. IF EXISTS makes a repeated drop harmless.
        @JvmStatic @Throws(IOException::class) fun dropFtsSyncTriggers(db: SupportSQLiteDatabase) {
            val existingTriggers = ArrayList<String>()
            val cursor = db.query("SELECT name FROM sqlite_master WHERE type = 'trigger'")
            cursor.use {
                while (it.moveToNext()) {
                    existingTriggers.add(it.getString(0))
                }
            }
            for (triggerName in freezeList(existingTriggers)) {
                if (triggerName.startsWith("room_fts_content_sync_")) {
                    db.execSQL("DROP TRIGGER IF EXISTS $triggerName")
                }
            }
        }

        // Clears the unthemed entries of a platform ThemedResourceCache by reflection. The class
        // and the field are each looked up at most once per process. The done flags stay set after
        // a failed lookup, so later calls return early without retrying or logging again.
        @JvmStatic fun flushThemedResourceCache(cache: Any?) {
            if (!themedCacheClassLookupDone) {
                try {
                    themedResourceCacheClass = Class.forName("android.content.res.ThemedResourceCache")
                } catch (e: ClassNotFoundException) {
                    Log.e("ResourcesFlusher", "Could not find ThemedResourceCache class", e)
                }
                themedCacheClassLookupDone = true
            }
            val cacheClass = themedResourceCacheClass ?: return
            if (!unthemedEntriesLookupDone) {
                try {
                    unthemedEntriesField = cacheClass.getDeclaredField("mUnthemedEntries")
                    unthemedEntriesField!!.isAccessible = true
                } catch (e: NoSuchFieldException) {
                    Log.e("ResourcesFlusher", "Could not retrieve ThemedResourceCache#mUnthemedEntries field", e)
                }
                unthemedEntriesLookupDone = true
            }
            val field = unthemedEntriesField ?: return
            val entries: LongSparseArray<*>? = try {
                field.get(cache) as LongSparseArray<*>?
            } catch (e: IllegalAccessException) {
                Log.e(
                    "ResourcesFlusher",
                    "Could not retrieve value from ThemedResourceCache#mUnthemedEntries",
                    e
                )
                null
            }
            // A null field value leaves nothing to clear.
            entries?.clear()
        }

        // Reads a future that must already be done and throws IllegalStateException otherwise.
        // Interrupts during get() are absorbed and the read is retried. The interrupt flag is set
        // again before returning or rethrowing, so the interrupt is not lost, and exceptions from
        // get() such as ExecutionException propagate unchanged.
        @JvmStatic fun <V> getDoneUninterruptibly(future: Future<V>): V {
            var interrupted = false
            if (!future.isDone) {
                throw IllegalStateException(Strings.lenientFormat("Future was expected to be done: %s", future))
            }
            while (true) {
                val value: V
                try {
                    value = future.get()
                } catch (e: InterruptedException) {
                    interrupted = true
                    continue
                } catch (e: Throwable) {
                    if (interrupted) {
                        Thread.currentThread().interrupt()
                    }
                    throw e
                }
                if (interrupted) {
                    Thread.currentThread().interrupt()
                }
                return value
            }
        }

        // Reads an ActivityResult stored under key s through BundleCompat, so one call works
        // across API levels; it returns null when the key is absent.
        @JvmStatic fun getParcelableCompat(s: String, bundle: Bundle): Any? {
            return BundleCompat.getParcelable(bundle, s, ActivityResult::class.java)
        }

        // Prefers the application's shared loader when the context belongs to IptvApplication and
        // the loader value is non-null. In every other case Coil's default singleton is returned.
        @JvmStatic fun getImageLoader(context: Context): ImageLoader {
            val application = context.applicationContext as? IptvApplication
            if (application != null) {
                val loader = application.imageLoader.value
                if (loader != null) {
                    return loader
                }
            }
            return Coil.imageLoader(context)
        }

        // Folds the high 32 bits into the low ones, the same formula as Long.hashCode. E.g. 2^32+1
        // gives (2^32+1) xor 1 = 2^32, whose low 32 bits are 0.
        @JvmStatic fun hashCodeCompat(l: Long): Int = (l xor (l ushr 32)).toInt()

        // Builds a 48 dp square seek button. A negative l1 gives the rewind label and description,
        // any other value the forward ones. The button is not focusable, so D-pad focus skips it.
        // Clicks go to a SeekClickListener built from g and l1, and s is stored as the tag.
        @JvmStatic fun createSeekButton(layout: LinearLayout, g: AddonPlayerAction, l1: Long, s: String): TextView {
            val context = layout.getContext()
            return TextView(context).apply {
                tag = s
                text = if (l1 < 0) "\u221210s" else "+10s"
                contentDescription = if (l1 < 0) "Rewind 10 seconds" else "Forward 10 seconds"
                gravity = Gravity.CENTER
                textSize = 15f
                setTextColor(Color.WHITE)
                setBackgroundResource(R.drawable.btn_live_osd_bg)
                isFocusable = false
                isFocusableInTouchMode = false
                val size = 48f
                // Both sides are 48dp.
                layoutParams = LinearLayout.LayoutParams(
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, getContext().resources.displayMetrics).toInt(),
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, getContext().resources.displayMetrics).toInt()
                )
                setOnClickListener(SeekClickListener(g, l1, 2))
            }
        }

        // Picks playlists matching a server and a user by trying three tiers in turn and returning
        // the first non-empty one. The tiers are: normalised URL with trimmed, case-sensitive
        // username and type; then host and username; then host alone. i limits the type only in
        // the first tier, and a negative i accepts any type.
        @JvmStatic fun filterByServerAndUser(
            list: List<PlaylistInfo>,
            serverUrl: String,
            username: String,
            i: Int
        ): ArrayList<PlaylistInfo> {
            val n = pairingNormalizeUrl(serverUrl)
            val normalizedServer = pairingNormalizeUrl(serverUrl)
            // The host is the normalised URL after its first ://, or the whole string when there
            // is none.
            val host = normalizedServer.substringAfter("://", normalizedServer)
            val name = username.trim()
            // Exact server and user match first, then host and user, then host only.
            val exactList = list.filter { info ->
                pairingNormalizeUrl(info.url) == n &&
                    info.username.trim().equals(name, ignoreCase = false) &&
                    (i < 0 || info.type == i)
            }
            if (exactList.isNotEmpty()) return ArrayList(exactList)
            // An empty host disables both fallback tiers, so the result is then empty unless the
            // first tier matched.
            val hostAndName = list.filter { info ->
                host.length > 0 &&
                    pairingNormalizeUrl(info.url).let { url -> url.substringAfter("://", url) } == host &&
                    info.username.trim() == name
            }
            if (hostAndName.isNotEmpty()) return ArrayList(hostAndName)
            val hostOnly = list.filter { info ->
                host.length > 0 &&
                    pairingNormalizeUrl(info.url).let { url -> url.substringAfter("://", url) } == host
            }
            return ArrayList(hostOnly)
        }

    }
}
