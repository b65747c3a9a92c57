/*
 * Provides helpers shared by the screens. It classifies the device first: a television by UI mode
 * or system feature, then compact, medium or expanded by window width in dp, and many methods
 * return early or change behaviour on a television. On touch devices it sets orientation, pads
 * views by system-bar insets, rebuilds manager rows and settings headers, and stops views taking
 * focus in touch mode. A second group splits H.264/HEVC Annex B byte streams into NalUnit records
 * and rejoins them, so SEI units carrying a T.35 marker can be dropped. The refresh-rate pair
 * shares originalModeId: switchToFrameRate records the first mode it leaves, and
 * restoreDisplayMode returns to that mode and clears the record, both synchronized on the object.
 */
package tv.mitalin.iptv.util

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.C
import androidx.media3.common.Tracks
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import app.ui.DialogHelper
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.RecordingService
import tv.mitalin.iptv.ui.addon.AddonDetailActivity
import tv.mitalin.iptv.ui.addon.AddonLibraryActivity
import tv.mitalin.iptv.ui.addon.AddonSearchActivity
import tv.mitalin.iptv.ui.addon.AddonSettingsActivity
import tv.mitalin.iptv.ui.addon.AddonStreamsActivity
import tv.mitalin.iptv.ui.epg.EpgGuideActivity
import tv.mitalin.iptv.ui.multiview.MultiviewActivity
import tv.mitalin.iptv.ui.player.AddonPlayerActivity
import tv.mitalin.iptv.ui.player.PlayerActivity
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity
import tv.mitalin.iptv.ui.vod.VodDetailActivity
import tv.mitalin.iptv.ui.vod.VodLibraryActivity
import tv.mitalin.iptv.ui.vod.VodSearchActivity

object DisplayHelper {

    // Display mode that was active before the last refresh-rate switch
    private var originalModeId: Int? = null

    /**
     * Splits a comma/newline separated list, trims the entries, drops empty ones
     * and removes case-insensitive duplicates.
     */
    @JvmStatic
    fun parseUniqueNames(raw: String): List<String> =
        raw.split(',', '\n')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinctBy { it.lowercase(Locale.ROOT) }

    // =====================================================
    // NAL unit helpers (HEVC-aware parsing/stripping)
    // =====================================================

    @JvmStatic
    internal fun splitNalUnits(data: ByteArray): List<NalUnit> {
        // Bytes before the first start code belong to no unit. Each unit records whether it had a
        // 3- or 4-byte prefix, so joinNalUnits can rebuild the same bytes.
        val result = ArrayList<NalUnit>()
        var i = 0
        // At least three bytes must remain to test for a prefix. For example, 00 00 01 40 01 AA 00
        // 00 00 01 4E 01 BB yields two units: payload AA with a 3-byte prefix, and payload BB with
        // a 4-byte prefix.
        while (i < data.size - 2) {
            val data0 = data[i].toInt() and 0xFF
            val prefixLen = if (data0 == 0 && (data[i + 1].toInt() and 0xFF) == 0) {
                val data2 = data[i + 2].toInt() and 0xFF
                if (data2 == 1) {
                    3
                } else if (i + 3 < data.size && data2 == 0 && (data[i + 3].toInt() and 0xFF) == 1) {
                    4
                } else {
                    0
                }
            } else {
                0
            }
            if (prefixLen == 0) {
                i++
                continue
            }
            val nalStart = i + prefixLen
            if (nalStart >= data.size) break

            // The type is bits 1 to 6 of the first header byte, which is the HEVC layout; 0x4E
            // gives 39. For H.264 data this is not the H.264 type, which is why
            // isUserDataUnregisteredSei also checks the raw header byte.
            val nalType = ((data[nalStart].toInt() and 0xFF) shr 1) and 0x3F
            // Two header bytes are taken when available, and only one when the unit starts on the
            // last byte. The header is copied separately from the payload.
            val headerEnd = (if (nalStart + 1 < data.size) 2 else 1) + nalStart
            val header = data.copyOfRange(nalStart, headerEnd)

            // The unit ends at the next start code or at the end of the data
            var end = data.size
            var j = headerEnd
            // The scan starts after the header, so the unit's own start code is not found again.
            while (j < data.size - 2) {
                if ((data[j].toInt() and 0xFF) == 0 && (data[j + 1].toInt() and 0xFF) == 0) {
                    val next = data[j + 2].toInt() and 0xFF
                    if (next == 1 || (next == 0 && j + 3 < data.size && (data[j + 3].toInt() and 0xFF) == 1)) {
                        end = j
                        break
                    }
                }
                j++
            }
            // Resuming at the next start code lets the outer loop find it at once. When none was
            // found, end is data.size and the outer loop stops.
            i = end
            val payload = data.copyOfRange(headerEnd, end)

            result.add(NalUnit(nalType, payload, prefixLen == 4, header))
        }
        return result
    }

    /**
     * Check if an SEI NAL unit contains the ITU-T T.35 marker bytes B5 00 3C.
     */
    @JvmStatic
    internal fun isUserDataUnregisteredSei(nal: NalUnit): Boolean {
        // Types 39 and 40 are the HEVC prefix and suffix SEI types in this header layout; an
        // H.264 SEI unit has the single header byte 06.
        val isAvcSei = nal.headerBytes.isNotEmpty() && (nal.headerBytes[0].toInt() and 0xFF) == 0x06
        // The H.264 test reads headerBytes[0] directly, so it relies on splitNalUnits storing the
        // first header byte unchanged.
        if (!isAvcSei && nal.type != 39 && nal.type != 40) return false
        val p = nal.payload
        // Five bytes is the smallest payload the scan below can test.
        if (p.size < 5) return false
        var i = 0
        // The marker may sit anywhere in the payload, not only at its start, so every offset with
        // four bytes after it is tested. For example, payload 05 10 B5 00 3C 00 01 matches at
        // offset 2.
        while (i + 4 < p.size) {
            val countryCode = p[i].toInt() and 0xFF
            val providerCode = ((p[i + 1].toInt() and 0xFF) shl 8) or (p[i + 2].toInt() and 0xFF)
            if (countryCode == 0xB5 && providerCode == 0x3C) return true
            i++
        }
        return false
    }

    /**
     * Works as the inverse of splitNalUnits. Each unit is written as start code, header, then
     * payload, using the prefix length it was split with.
     */
    @JvmStatic
    internal fun joinNalUnits(units: List<NalUnit>): ByteArray {
        var totalSize = 0
        // Sizing the array first lets the copy loop write without growing it. An empty list gives
        // an empty array.
        for (u in units) totalSize += (if (u.hasFourBytePrefix) 4 else 3) + u.headerBytes.size + u.payload.size
        val result = ByteArray(totalSize)
        var pos = 0
        for (u in units) {
            if (u.hasFourBytePrefix) {
                result[pos++] = 0; result[pos++] = 0; result[pos++] = 0; result[pos++] = 1
            } else {
                result[pos++] = 0; result[pos++] = 0; result[pos++] = 1
            }
            u.headerBytes.copyInto(result, pos); pos += u.headerBytes.size
            u.payload.copyInto(result, pos); pos += u.payload.size
        }
        return result
    }

    /**
     * Remove SEI NAL units carrying the T.35 marker from an Annex B bitstream.
     * Returns the original array if no such units were found.
     */
    @JvmStatic
    fun stripSeiNalUnits(data: ByteArray): ByteArray {
        // Data with no start code yields no units, so the counts match and the input is returned
        // unchanged.
        val nals = splitNalUnits(data)
        val filtered = nals.filter { !isUserDataUnregisteredSei(it) }
        // Comparing counts is enough because the filter only removes units. Returning the same
        // array also keeps any bytes before the first start code, which a rejoin would leave out.
        if (filtered.size == nals.size) return data // nothing removed
        // Kept units are written back with their original prefixes and headers. Only the removed
        // units' bytes and any bytes before the first start code disappear.
        return joinNalUnits(filtered)
    }

    /**
     * Only builds the intent for RecordingService with all recording details as extras and sends
     * it. Nothing is returned, and there is no check that the service started.
     */
    @JvmStatic
    fun startRecording(
        context: Context,
        url: String,
        userAgent: String,
        fileName: String,
        channelName: String?,
        title: String,
        startUnix: Long,
        endUnix: Long,
        logoUrl: String?,
        description: String?,
        playlistId: Long,
        streamId: Int,
        recordingId: Long,
    ) {
        val intent = Intent(context, RecordingService::class.java).setAction("tv.mitalin.iptv.RECORDING_START")
            .putExtra("extra_recording_url", url).putExtra("extra_recording_user_agent", userAgent)
            .putExtra("extra_recording_file", fileName).putExtra("extra_recording_channel", channelName)
            .putExtra("extra_recording_title", title).putExtra("extra_recording_start_unix", startUnix)
            .putExtra("extra_recording_end_unix", endUnix).putExtra("extra_recording_logo", logoUrl)
            .putExtra("extra_recording_description", description).putExtra("extra_recording_playlist_id", playlistId)
            .putExtra("extra_recording_stream_id", streamId).putExtra("extra_recording_id", recordingId)
        // From API 26 a background app may only start a service as a foreground service. A service
        // started this way must call startForeground soon afterwards, or the system stops it.
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent)
            return
        }
        // Below API 26 a plain start is allowed.
        context.startService(intent)
    }

    /**
     * Buckets the current window width in dp: for example 392 dp is COMPACT, 600 to 839 dp is
     * MEDIUM, and 840 dp or more is EXPANDED. A resized or split-screen window can land in a
     * smaller class than the device would.
     */
    @JvmStatic
    fun getWindowSizeClass(context: Context): ScreenSizeClass {
        val widthDp = getScreenWidthDp(context)
        if (widthDp < 600) return ScreenSizeClass.COMPACT
        if (widthDp < 840) return ScreenSizeClass.MEDIUM
        return ScreenSizeClass.EXPANDED
    }

    /**
     * From API 30 this prefers the hosting activity's current window bounds, otherwise the display
     * metrics. It never returns less than 1.
     */
    @JvmStatic
    fun getScreenHeight(context: Context): Int {
        if (Build.VERSION.SDK_INT >= 30) {
            // Unwrap the context until the hosting activity is found
            var current: Context? = context
            // Wrappers such as a themed context are peeled one layer at a time. The loop stops at
            // the activity, or at a non-wrapper such as the application context, in which case
            // activity is null.
            while (current is ContextWrapper && current !is Activity) {
                current = (current as ContextWrapper).baseContext
            }
            val activity = current as? Activity
            val height = activity?.windowManager?.currentWindowMetrics?.bounds?.height()
            // Zero or missing bounds fall through to the display metrics instead of being
            // returned.
            if (height != null && height > 0) return height
        }
        val heightPixels = context.resources.displayMetrics.heightPixels
        // Clamped to 1, so a ratio that uses the height as divisor cannot divide by zero.
        if (heightPixels < 1) return 1
        return heightPixels
    }

    /**
     * Converts getScreenWidth to dp, truncating the result; for example 1080 px at density 2.75 is
     * 392 dp.
     */
    @JvmStatic
    fun getScreenWidthDp(context: Context): Int {
        val density = context.resources.displayMetrics.density
        // A density below 1 is raised to 1. For example, 480 px at density 0.75 counts as 480 dp
        // rather than 640 dp.
        val safeDensity = if (density < 1.0f) 1.0f else density
        val widthDp = (getScreenWidth(context) / safeDensity).toInt()
        if (widthDp < 1) return 1
        return widthDp
    }

    /**
     * Mirrors getScreenHeight for the width: the same API 30 window path, display-metrics fallback
     * and floor of 1.
     */
    @JvmStatic
    fun getScreenWidth(context: Context): Int {
        if (Build.VERSION.SDK_INT >= 30) {
            // Unwrap the context until the hosting activity is found
            var current: Context? = context
            while (current is ContextWrapper && current !is Activity) {
                current = (current as ContextWrapper).baseContext
            }
            val activity = current as? Activity
            val width = activity?.windowManager?.currentWindowMetrics?.bounds?.width()
            if (width != null && width > 0) return width
        }
        val widthPixels = context.resources.displayMetrics.widthPixels
        if (widthPixels < 1) return 1
        return widthPixels
    }

    /**
     * On a television no header is built and null is returned. Elsewhere the result is whatever
     * DialogHelper.addTopBackBar returns for this activity and onBack.
     */
    @JvmStatic
    fun createMobileHeader(activity: Activity, onBack: (() -> Unit)? = null): LinearLayout? {
        if (isTelevision(activity)) return null
        return DialogHelper.addTopBackBar(activity, null, onBack)
    }

    /**
     * Apply window insets to content for edge-to-edge layouts.
     */
    @JvmStatic
    fun applyContentInsets(activity: Activity, applyInsets: Boolean) {
        // Orientation and window setup run for every activity, including those skipped for padding
        // below. Only the EPG guide is left free to rotate on phones.
        setDefaultOrientation(activity, activity !is EpgGuideActivity)
        // Padding is skipped on televisions, when applyInsets is false, and for the listed detail,
        // library, search and streams screens.
        if (!isTelevision(activity) && applyInsets && activity !is AddonDetailActivity && activity !is VodDetailActivity
            && activity !is SeriesDetailActivity && activity !is AddonLibraryActivity
            && activity !is AddonSearchActivity && activity !is AddonStreamsActivity
            && activity !is VodLibraryActivity && activity !is VodSearchActivity
        ) {
            // AddonSettingsActivity is also left unpadded.
            if (activity is AddonSettingsActivity) return
            val content = activity.findViewById<ViewGroup>(android.R.id.content)
            // The first child of the content frame is the layout given to setContentView. The
            // frame itself is padded only when it has no child.
            var view: View? = content
            if (view != null) {
                val childAt = content.getChildAt(0)
                if (childAt != null) view = childAt
            }
            if (view != null) {
                applyInsetPadding(true, true, view)
            }
        }
    }

    /**
     * Sets the requested orientation, turns off decor fitting and stops touch-mode focus on the
     * decor tree. On a television it changes nothing.
     */
    @JvmStatic
    fun setDefaultOrientation(activity: Activity, portraitOnPhones: Boolean) {
        if (isTelevision(activity)) return
        // Player screens manage their own orientation
        if (activity !is PlayerActivity && activity !is AddonPlayerActivity && activity !is MultiviewActivity) {
            // Phones get portrait only when portraitOnPhones is true. Tablets, and callers passing
            // false, follow the sensor in all four directions.
            activity.requestedOrientation = if (portraitOnPhones && !isTablet(activity)) {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            }
        }
        // With decor fitting off, content draws under the system bars. That is why
        // applyInsetPadding pads views by the insets.
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        disableTouchFocusRecursive(activity.window.decorView)
    }

    /**
     * Pads the view by the system bar and display cutout insets on top of its original padding.
     */
    @JvmStatic
    fun applyInsetPadding(applyTop: Boolean, applyBottom: Boolean, targetView: View) {
        // On a television it returns before any tag or listener is set.
        if (isTelevision(targetView.context)) return
        // The original padding is remembered in a tag so repeated calls do not add the insets twice
        var originalPadding = targetView.getTag(-961029906) as? IntArray
        // The first call records the layout's padding and later calls reuse it. For example, a top
        // padding of 16 px with a 24 px status bar gives 40 px every time, not 64 px on the second
        // call.
        if (originalPadding == null) {
            originalPadding = intArrayOf(
                targetView.paddingLeft, targetView.paddingTop, targetView.paddingRight,
                targetView.paddingBottom
            )
            targetView.setTag(-961029906, originalPadding)
        }
        val left = originalPadding[0]
        val top = originalPadding[1]
        val right = originalPadding[2]
        val bottom = originalPadding[3]
        // The listener is built from the remembered padding, not the current padding. Its argument
        // order (left, top, right, applyTop, applyBottom, bottom) differs from
        // applyPaddingWithInsets.
        val listener = WindowInsetsPaddingListener(left, top, right, applyTop, applyBottom, bottom)
        ViewCompat.setOnApplyWindowInsetsListener(targetView, listener)
        // An attached view may already have had its insets dispatched, so they are applied now
        // from the root insets. A fresh dispatch is then requested so the new listener also runs.
        if (targetView.isAttachedToWindow) {
            val insets = ViewCompat.getRootWindowInsets(targetView)
            if (insets != null) {
                applyPaddingWithInsets(left, applyTop, top, right, applyBottom, bottom, targetView, insets)
            }
            ViewCompat.requestApplyInsets(targetView)
            return
        }
        // An unattached view has no root insets yet, so the attach listener is given the same
        // padding values for later.
        targetView.addOnAttachStateChangeListener(ViewAttachInsetsListener(left, top, right, applyTop, applyBottom, bottom))
    }

    /**
     * Left and right always receive the insets. Top and bottom receive them only when their flags
     * are set, so a bottom-only call keeps the original top padding.
     */
    @JvmStatic
    fun applyPaddingWithInsets(
        left: Int,
        applyTop: Boolean,
        top: Int,
        right: Int,
        applyBottom: Boolean,
        bottom: Int,
        view: View,
        windowInsets: WindowInsetsCompat,
    ) {
        // Cutout insets are added to the bar insets, so a side cutout in landscape also pads the
        // left or right.
        val insets = windowInsets.getInsets(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
        )
        view.setPadding(
            left + insets.left,
            if (applyTop) top + insets.top else top,
            right + insets.right,
            if (applyBottom) bottom + insets.bottom else bottom
        )
    }

    /**
     * Moves the manager title into a header row with a back button and sizes the action buttons.
     */
    @JvmStatic
    fun adjustSettingsLayout(activity: AppCompatActivity) {
        // Uses views with ids textTitle, buttonInstall and buttonRefresh; if one is missing, only
        // its part is skipped.
        if (isTelevision(activity)) return
        val density = activity.resources.displayMetrics.density
        val mediumOrLarger = isMediumOrLarger(activity)
        val titleView: TextView? = activity.findViewById(R.id.textTitle)
        val titleParent = titleView?.parent as? View
        // When the title already sits in the header built below, the container is the header's
        // parent. A second call therefore pads the same layout.
        val container: LinearLayout? = when {
            titleParent == null -> null
            titleParent.tag == "mobile_manager_header" -> titleParent.parent as? LinearLayout
            else -> titleParent as? LinearLayout
        }
        // Above 900 dp the content is centred in an 860 dp column. For example, 2560 px at density
        // 2 gives (2560 - 1720) / 2 = 420 px each side, while 901 dp at density 2 gives 41 px,
        // which is raised to the 24 dp minimum of 48 px.
        val horizontalPadding = if (getScreenWidthDp(activity) > 900) {
            // Centre the content in a column of at most 860dp
            val centered = (getScreenWidth(activity) - dpToPx(activity, 860)) / 2
            val minimum = dpToPx(activity, 24)
            if (centered < minimum) minimum else centered
        } else {
            dpToPx(activity, if (mediumOrLarger) 24 else 16)
        }
        // Padding is set on every call, so it follows the current width after a resize.
        container?.setPadding(horizontalPadding, (8 * density).toInt(), horizontalPadding, (16 * density).toInt())
        if (titleView != null && container != null) {
            val currentParent = titleView.parent as? View
            // The tag makes this rebuild run only once. The title moves, at its old index, into a
            // horizontal header that starts with a 48 dp back button.
            if (currentParent?.tag != "mobile_manager_header") {
                val index = container.indexOfChild(titleView)
                container.removeView(titleView)
                val header = LinearLayout(activity)
                header.tag = "mobile_manager_header"
                header.orientation = LinearLayout.HORIZONTAL
                header.gravity = Gravity.CENTER_VERTICAL
                val backButton = ImageButton(activity)
                backButton.setImageResource(R.drawable.ic_back_arrow)
                backButton.setBackgroundResource(R.drawable.bg_field)
                backButton.contentDescription = "Back"
                backButton.isClickable = true
                backButton.isFocusable = true
                backButton.isFocusableInTouchMode = false
                backButton.setPadding(
                    dpToPx(activity, 10), dpToPx(activity, 10), dpToPx(activity, 10), dpToPx(activity, 10)
                )
                // Going through the back dispatcher lets registered back callbacks run before the
                // default back handling.
                backButton.setOnClickListener { activity.onBackPressedDispatcher.onBackPressed() }
                header.addView(backButton, LinearLayout.LayoutParams(dpToPx(activity, 48), dpToPx(activity, 48)))
                titleView.textSize = 22.0f
                // Width 0 with weight 1 lets the title take the space left after the back button.
                val titleParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
                titleParams.marginStart = dpToPx(activity, 12)
                header.addView(titleView, titleParams)
                container.addView(
                    header, index,
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                )
            }
        }
        val primaryButton: TextView? = activity.findViewById(R.id.buttonInstall)
        val secondaryButton: TextView? = activity.findViewById(R.id.buttonRefresh)
        val primaryParams = primaryButton?.layoutParams as? LinearLayout.LayoutParams
        if (primaryButton != null && primaryParams != null) {
            // On medium and larger windows the buttons keep their own width with a 160 dp minimum.
            // On compact windows both share the row equally by weight, with 4 dp on each side of
            // the gap.
            if (mediumOrLarger) {
                primaryParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                primaryParams.weight = 0.0f
                primaryParams.marginEnd = dpToPx(activity, 10)
                primaryButton.minimumWidth = dpToPx(activity, 160)
                primaryButton.setPadding(
                    dpToPx(activity, 20), primaryButton.paddingTop, dpToPx(activity, 20), primaryButton.paddingBottom
                )
            } else {
                primaryParams.width = 0
                primaryParams.weight = 1.0f
                primaryParams.marginEnd = (4 * density).toInt()
                primaryButton.minimumWidth = 0
            }
            // Reassigning the params makes the changed values take effect on the next layout pass.
            primaryButton.layoutParams = primaryParams
        }
        val secondaryParams = secondaryButton?.layoutParams as? LinearLayout.LayoutParams
        if (secondaryButton != null && secondaryParams != null) {
            if (mediumOrLarger) {
                secondaryParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                secondaryParams.weight = 0.0f
                secondaryParams.marginStart = 0
                secondaryButton.minimumWidth = dpToPx(activity, 160)
                secondaryButton.setPadding(
                    dpToPx(activity, 20), secondaryButton.paddingTop, dpToPx(activity, 20), secondaryButton.paddingBottom
                )
            } else {
                secondaryParams.width = 0
                secondaryParams.weight = 1.0f
                secondaryParams.marginStart = (4 * density).toInt()
                secondaryButton.minimumWidth = 0
            }
            secondaryButton.layoutParams = secondaryParams
        }
    }

    /**
     * Rearranges a manager list row: one line on medium or larger screens,
     * two lines (info on top, actions below) on compact screens.
     */
    @JvmStatic
    fun relayoutControlRow(view: View) {
        // Needs all five ids below. If any is missing, it returns after setting the padding and
        // before moving any view.
        if (isTelevision(view.context)) return
        val row = view as? LinearLayout ?: return
        val density = row.resources.displayMetrics.density
        val mediumOrLarger = isMediumOrLarger(row.context)
        val horizontal = (14 * density).toInt()
        val vertical = (12 * density).toInt()
        row.setPadding(horizontal, vertical, horizontal, vertical)
        val anchorView = row.findViewById<View>(R.id.manager_row_title) ?: return
        val infoGroup = anchorView.parent as? ViewGroup ?: return
        val trailingView = row.findViewById<View>(R.id.manager_row_toggle) ?: return
        val firstAction = row.findViewById<View>(R.id.btnMoveUp) ?: return
        val secondAction = row.findViewById<View>(R.id.btnMoveDown) ?: return
        val thirdAction = row.findViewById<View>(R.id.btnRemove) ?: return
        // Each view is detached from whatever holds it; on a repeat call, that is the line layouts
        // built last time. The row is then cleared, so old line layouts and any other children are
        // dropped and the row is rebuilt from scratch.
        for (child in listOf(infoGroup, trailingView, firstAction, secondAction, thirdAction)) {
            (child.parent as? ViewGroup)?.removeView(child)
        }
        row.removeAllViews()
        val infoParams = infoGroup.layoutParams as? LinearLayout.LayoutParams
        if (infoParams != null) {
            // Width 0 with weight 1 makes the info group fill whatever the toggle and buttons
            // leave.
            infoParams.width = 0
            infoParams.weight = 1.0f
            infoGroup.layoutParams = infoParams
        }
        if (mediumOrLarger) {
            row.orientation = LinearLayout.HORIZONTAL
            row.gravity = Gravity.CENTER_VERTICAL
            row.addView(infoGroup)
            row.addView(trailingView)
            row.addView(firstAction)
            row.addView(secondAction)
            row.addView(thirdAction)
            return
        }
        // Compact windows get two horizontal lines: info and toggle on top, and the three buttons
        // right-aligned below with an 8 dp gap.
        row.orientation = LinearLayout.VERTICAL
        val topLine = LinearLayout(row.context)
        topLine.orientation = LinearLayout.HORIZONTAL
        topLine.gravity = Gravity.CENTER_VERTICAL
        topLine.layoutParams =
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        topLine.addView(infoGroup)
        topLine.addView(trailingView)
        val bottomLine = LinearLayout(row.context)
        bottomLine.orientation = LinearLayout.HORIZONTAL
        bottomLine.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        val bottomParams =
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        bottomParams.topMargin = (8 * density).toInt()
        bottomLine.layoutParams = bottomParams
        bottomLine.addView(firstAction)
        bottomLine.addView(secondAction)
        bottomLine.addView(thirdAction)
        row.addView(topLine)
        row.addView(bottomLine)
    }

    /**
     * Forces landscape for player screens (any orientation on tablets).
     * Safe no-op on TV.
     */
    @JvmStatic
    fun forceLandscape(activity: Activity) {
        // On a television it returns before touching orientation or bars.
        if (isTelevision(activity)) return
        // Tablets may rotate freely. Phones are held in landscape, either way round by the sensor.
        activity.requestedOrientation = if (isTablet(activity)) {
            ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        // The bars are hidden after the orientation request, then touch-mode focus is cleared on
        // the whole decor tree.
        hideSystemBars(activity)
        disableTouchFocusRecursive(activity.window.decorView)
    }

    /**
     * Returns the mode whose refresh rate is closest to the given rate, if it is within tolerance.
     */
    @JvmStatic
    fun findClosestRate(modes: List<DisplayModeInfo>, rate: Float): DisplayModeInfo? {
        // An empty list gives null.
        val closest = modes.minByOrNull { abs(it.refreshRate - rate) }
        if (closest != null) {
            // The tolerance is 0.08 Hz or 0.3 % of the rate, whichever is larger. For 23.976 it is
            // 0.08, so a 24 Hz mode (off by 0.024) matches; for 60 it is 0.18, so 59.94 matches.
            val tolerance = max(0.08f, 0.003f * rate)
            if (abs(closest.refreshRate - rate) <= tolerance) return closest
        }
        return null
    }

    /**
     * Grid columns for the available width (the screen when 0). [defaultsMask] is the recovered
     * callers' default-argument mask and changes nothing.
     */
    @JvmStatic
    fun computeColumnCount(context: Context, availableWidthPx: Int = 0, defaultsMask: Int = 0): Int {
        // A density below 1 is raised to 1, as in getScreenWidthDp.
        var density = context.resources.displayMetrics.density
        if (density < 1.0f) density = 1.0f
        var widthDp: Int
        // A positive width, such as a measured container, is used as given. Zero or a negative
        // width means the whole screen.
        if (availableWidthPx > 0) {
            widthDp = (availableWidthPx / density).toInt()
            if (widthDp < 1) widthDp = 1
        } else {
            widthDp = getScreenWidthDp(context)
        }
        // Columns are about 112 dp wide below 600 dp and 148 dp from 600 dp. The count is clamped
        // between a minimum (2 below 360 dp, otherwise 3) and 10, so 392 dp gives 3, 320 dp gives
        // 2, 1280 dp gives 8 and 2000 dp gives 10.
        val minColumns = if (widthDp < 360) 2 else 3
        return (widthDp / (if (widthDp >= 600) 148 else 112)).coerceIn(minColumns, 10)
    }

    /**
     * Repeatedly strips the longest matching prefix and suffix from the name.
     * Falls back to the original name if nothing but blanks would remain.
     */
    @JvmStatic
    fun stripAffixes(prefixes: List<String>, suffixes: List<String>, name: String): String {
        // With no affixes there is nothing to strip.
        if (prefixes.isEmpty() && suffixes.isEmpty()) return name
        var current = name
        // Each pass removes at most one prefix and one suffix, trimming whitespace on that side,
        // and the loop ends on the first pass that matches neither. Empty entries are filtered
        // out, so every match shortens the name and the loop must end.
        do {
            val prefix = prefixes.asSequence()
                .filter { it.isNotEmpty() && current.startsWith(it, ignoreCase = true) }
                .maxByOrNull { it.length }
            if (prefix != null) {
                current = current.drop(prefix.length).trimStart()
            }
            val suffix = suffixes.asSequence()
                .filter { it.isNotEmpty() && current.endsWith(it, ignoreCase = true) }
                .maxByOrNull { it.length }
            if (suffix != null) {
                current = current.dropLast(suffix.length).trimEnd()
            }
        } while (prefix != null || suffix != null)
        // For example, with suffix "HD" the name "HD" would become empty, so "HD" is returned as
        // given.
        return if (current.isBlank()) name else current
    }

    /**
     * Recursively stops views (except text fields) from taking focus in touch mode.
     */
    @JvmStatic
    fun disableTouchFocusRecursive(view: View?) {
        if (view == null) return
        // On a television it returns at every level, so nothing in the tree changes.
        if (isTelevision(view.context)) return
        // Text fields keep touch-mode focus, so tapping them still starts typing.
        if (view !is EditText) {
            view.isFocusableInTouchMode = false
        }
        // Recyclers also get handling for their current children and a listener for children
        // attached later. Views recycled in after this call are not in the tree yet.
        if (view is RecyclerView) {
            disableFocusInRecyclerView(view)
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                disableTouchFocusRecursive(view.getChildAt(i))
            }
        }
    }

    /**
     * Truncates toward zero; for example, 10 dp at density 2.75 is 27.5, giving 27 px.
     */
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()

    /**
     * Can be called repeatedly: the tag check below keeps the child listener from being added
     * twice.
     */
    @JvmStatic
    fun disableFocusInRecyclerView(recyclerView: RecyclerView) {
        if (isTelevision(recyclerView.context)) return
        recyclerView.isFocusableInTouchMode = false
        // The tag marks recyclers that already carry the child listener
        if (recyclerView.getTag(-961029905) != true) {
            recyclerView.setTag(-961029905, true)
            // Children that are already attached would not reach the listener, so they are walked
            // here once.
            for (i in 0 until recyclerView.childCount) {
                disableTouchFocusRecursive(recyclerView.getChildAt(i))
            }
            recyclerView.addOnChildAttachStateChangeListener(ChildTouchFocusListener())
        }
    }

    /**
     * Hide system bars for immersive mode.
     */
    @JvmStatic
    fun hideSystemBars(activity: Activity) {
        if (isTelevision(activity)) return
        // The bars are hidden and reappear briefly when the user swipes from a screen edge.
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        val controller = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // Cutout attributes exist from API 28. The attributes are read, passed to CutoutModeHelper
        // and then set back, because changes take effect only when set on the window again.
        if (Build.VERSION.SDK_INT >= 28) {
            val window = activity.window
            val attributes = activity.window.attributes
            CutoutModeHelper.applyCutoutMode(attributes)
            window.attributes = attributes
        }
    }

    /**
     * True only for non-television windows at least 840 dp wide.
     */
    @JvmStatic
    fun isLargeScreen(context: Context): Boolean =
        !isTelevision(context) && getWindowSizeClass(context) == ScreenSizeClass.EXPANDED

    /**
     * Treats every non-television device as touch.
     */
    @JvmStatic
    fun isTouchDevice(context: Context): Boolean = !isTelevision(context)

    /**
     * Any orientation other than landscape, including square or undefined, counts as portrait.
     */
    @JvmStatic
    fun isPortrait(context: Context): Boolean =
        context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE

    /**
     * Check if device is a tablet (smallest screen width >= 600dp)
     */
    @JvmStatic
    fun isTablet(context: Context): Boolean =
        !isTelevision(context) && context.resources.configuration.smallestScreenWidthDp >= 600

    /**
     * True for non-television windows at least 600 dp wide.
     */
    @JvmStatic
    fun isMediumOrLarger(context: Context): Boolean =
        !isTelevision(context) && getWindowSizeClass(context) != ScreenSizeClass.COMPACT

    /**
     * Check if device is TV
     */
    @JvmStatic
    fun isTelevision(context: Context): Boolean {
        // A television is detected by the current UI mode. If the mode says otherwise or the
        // service is missing, either the leanback feature or the television hardware feature is
        // enough. The lookup runs on every call.
        val manager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        if (manager == null || manager.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION) {
            val packageManager = context.packageManager
            if (!packageManager.hasSystemFeature("android.software.leanback")
                && !packageManager.hasSystemFeature("android.hardware.type.television")
            ) {
                return false
            }
        }
        return true
    }

    /**
     * Picks the display mode matching the frame rate (or its 2x / 2.5x multiple),
     * otherwise the mode with the smallest rate mismatch.
     */
    @JvmStatic
    fun pickModeForFrameRate(modes: List<DisplayModeInfo>, frameRate: Float): DisplayModeInfo? {
        // A zero or negative rate, as for an unknown frame rate, gives null.
        if (frameRate <= 0.0f) return null
        // The exact rate is tried first, then 2x, then 2.5x. For example, 25 fps with 50 Hz and 60
        // Hz modes fails at 25 (50 is off by 25) and matches 50 at 2x; 24 fps with 60 Hz and 120
        // Hz matches 60 at 2.5x.
        val match = findClosestRate(modes, frameRate)
            ?: findClosestRate(modes, 2.0f * frameRate)
            ?: findClosestRate(modes, 2.5f * frameRate)
        if (match != null) return match
        // With no match, the mode nearest to any supported multiple wins. The result is null only
        // when the list is empty.
        return modes.minByOrNull { frameRateMismatch(it.refreshRate, frameRate) }
    }

    /**
     * Relative distance of the refresh rate from the nearest supported multiple of the frame rate.
     */
    @JvmStatic
    fun frameRateMismatch(refreshRate: Float, frameRate: Float): Float {
        // Float.MAX_VALUE for a zero or negative input makes such a mode lose every minByOrNull
        // comparison.
        var best = Float.MAX_VALUE
        if (!(frameRate <= 0.0f) && !(refreshRate <= 0.0f)) {
            val ratio = refreshRate / frameRate
            // A refresh rate under half the frame rate is scored by how far below it lies; for
            // example, 10 Hz for 30 fps gives 0.667.
            if (ratio < 0.5f) return (frameRate - refreshRate) / frameRate
            val multiples = floatArrayOf(1.0f, 2.0f, 2.5f, 3.0f, 4.0f, 5.0f, 6.0f)
            // Each multiple gives the relative error of the ratio against it, and the smallest
            // error wins. For example, 59.94 Hz at 25 fps gives ratio 2.3976, with error 0.1988 at
            // 2x and 0.041 at 2.5x, so 0.041; 60 Hz at 24 fps gives 0.
            for (multiple in multiples) {
                best = min(best, abs(ratio / multiple - 1.0f))
            }
        }
        return best
    }

    /**
     * Switches back to the display mode that was active before [switchToFrameRate].
     */
    @Synchronized
    fun restoreDisplayMode(activity: AppCompatActivity): Boolean {
        // Without a recorded mode there is nothing to restore, so it returns false and changes
        // nothing.
        val modeId = originalModeId ?: return false
        return try {
            val window = activity.window ?: return false
            val display = window.decorView.display ?: return false
            // The preference is written only when the display is not already in that mode, but the
            // record is cleared either way.
            if (display.mode.modeId != modeId) {
                val attributes = window.attributes
                attributes.preferredDisplayModeId = modeId
                window.attributes = attributes
            }
            // Clearing here lets the next switch record a fresh original mode.
            originalModeId = null
            true
        } catch (e: Exception) {
            // Any exception returns false and keeps the recorded mode, so a later call can try
            // again.
            false
        }
    }

    /**
     * Requests a display mode with the same resolution whose refresh rate suits the frame rate.
     */
    @Synchronized
    fun switchToFrameRate(activity: AppCompatActivity, frameRate: Float): Boolean {
        // Returns true only when a new preferred mode was written. Every reason not to switch
        // returns false without touching originalModeId.
        if (frameRate <= 0.0f) return false
        val display = activity.window?.decorView?.display ?: return false
        val modes = display.supportedModes.toList()
        // A display with only one mode has nothing to switch to.
        if (modes.size <= 1) return false
        val currentMode = display.mode
        val candidates = modes.map {
            DisplayModeInfo(it.modeId, it.physicalWidth, it.physicalHeight, it.refreshRate)
        }
        val current = candidates.firstOrNull { it.modeId == currentMode.modeId } ?: return false
        val currentRate = current.refreshRate
        // Already a good fit for the content
        if (abs(currentRate - frameRate) <= 0.12f || abs(currentRate - 2.0f * frameRate) <= 0.15f) return false
        // Only modes with the current resolution are offered, so a switch changes the refresh rate
        // and never the resolution.
        val sameResolution = candidates.filter { it.width == current.width && it.height == current.height }
        // For example, 60 Hz and 24 Hz modes at the same resolution with 24 fps content pick the
        // 24 Hz mode.
        val target = pickModeForFrameRate(sameResolution, frameRate) ?: return false
        if (target.modeId == currentMode.modeId) return false
        // Only the first switch is recorded, so after 60 to 24 to 25 Hz a restore goes back to 60
        // Hz.
        if (originalModeId == null) {
            originalModeId = currentMode.modeId
        }
        // The mode is a preference in the window attributes, which must be set back on the window
        // to take effect.
        val attributes = activity.window!!.attributes
        attributes.preferredDisplayModeId = target.modeId
        activity.window!!.attributes = attributes
        return true
    }

    /** The frame rate of the video track playing in [tracks]; 0 when none is known. */
    @JvmStatic
    fun selectedFrameRate(tracks: Tracks): Float = tracks.groups
        .filter { it.type == C.TRACK_TYPE_VIDEO && it.isSelected }
        .flatMap { g -> (0 until g.length).filter { g.isTrackSelected(it) }.map { g.getTrackFormat(it).frameRate } }
        .maxOrNull() ?: 0f

    // ── The names the screens call these by ───────────────────────────────────────────────────

    @JvmStatic
    fun isNotTelevision(context: Context): Boolean = !isTelevision(context)

    @JvmStatic
    fun isTv(context: Context): Boolean = isTelevision(context)

    @JvmStatic
    fun isTvMode(context: Context): Boolean = isTelevision(context)

    /** Any touch device: phone or tablet. */
    @JvmStatic
    fun isMobile(context: Context): Boolean = !isTelevision(context)

    /** A touch device narrower than a tablet. */
    @JvmStatic
    fun isPhone(context: Context): Boolean = !isTelevision(context) && !isTablet(context)

    /**
     * True for non-television windows under 600 dp wide.
     */
    @JvmStatic
    fun isCompactScreen(context: Context): Boolean =
        !isTelevision(context) && getWindowSizeClass(context) == ScreenSizeClass.COMPACT

    @JvmStatic
    fun isCompactLayout(context: Context): Boolean = isCompactScreen(context)

    @JvmStatic
    fun isBigScreen(context: Context): Boolean = isMediumOrLarger(context)

    @JvmStatic
    fun isWideLayout(context: Context): Boolean = isMediumOrLarger(context)

    @JvmStatic
    fun hasNavigationRail(context: Context): Boolean = isMediumOrLarger(context)

    @JvmStatic
    fun isTabletLayout(context: Context): Boolean = isTablet(context)

    /** Touch screens in landscape show lists and details side by side. */
    @JvmStatic
    fun isSplitLayout(context: Context): Boolean = !isTelevision(context) && !isPortrait(context)

    /**
     * True only for a non-television device in landscape whose window is at least 840 dp wide.
     */
    @JvmStatic
    fun isWideSplit(context: Context): Boolean = isSplitLayout(context) && isLargeScreen(context)

    /** The wide TV layout fits a landscape screen. */
    @JvmStatic
    fun prefersTvLayout(context: Context): Boolean = !isPortrait(context)

    @JvmStatic
    fun dp(context: Context, dp: Int): Int = dpToPx(context, dp)

    @JvmStatic
    fun screenWidth(context: Context): Int = getScreenWidth(context)

    @JvmStatic
    fun screenWidthPx(context: Context): Int = getScreenWidth(context)

    @JvmStatic
    fun screenHeight(context: Context): Int = getScreenHeight(context)

    /**
     * A width of zero or less means the full screen, as in computeColumnCount.
     */
    @JvmStatic
    fun gridSpanCount(context: Context, availableWidthPx: Int, defaultsMask: Int): Int =
        computeColumnCount(context, availableWidthPx, defaultsMask)

    @JvmStatic
    fun columnCount(context: Context, availableWidthPx: Int, defaultsMask: Int): Int =
        computeColumnCount(context, availableWidthPx, defaultsMask)

    @JvmStatic
    fun shouldApplyEdgeToEdge(context: Context): Boolean = !isTelevision(context)

    @JvmStatic
    fun applyEdgeToEdge(activity: Activity, applyInsets: Boolean) = applyContentInsets(activity, applyInsets)

    @JvmStatic
    fun setupEdgeToEdge(activity: Activity) = applyContentInsets(activity, true)

    @JvmStatic
    fun applyLayout(activity: Activity, applyInsets: Boolean) = applyContentInsets(activity, applyInsets)

    @JvmStatic
    fun configureWindow(activity: Activity, applyInsets: Boolean) = applyContentInsets(activity, applyInsets)

    /**
     * Passing false does nothing; it does not show bars hidden earlier.
     */
    @JvmStatic
    fun applyImmersive(activity: Activity, immersive: Boolean) {
        if (immersive) hideSystemBars(activity)
    }

    @JvmStatic
    fun applyWindowInsets(view: View) = applyInsetPadding(true, true, view)

    @JvmStatic
    fun applySystemBarPadding(applyTop: Boolean, applyBottom: Boolean, view: View) = applyInsetPadding(applyTop, applyBottom, view)

    /**
     * The sides and bottom receive insets, while the top keeps its original padding.
     */
    @JvmStatic
    fun applyBottomInsets(view: View) = applyInsetPadding(false, true, view)

    @JvmStatic
    fun applyGridInsets(view: View) = applyInsetPadding(false, true, view)

    @JvmStatic
    fun prepareItemView(view: View) = disableTouchFocusRecursive(view)

    @JvmStatic
    fun applyTouchStyle(view: View) = disableTouchFocusRecursive(view)

    @JvmStatic
    fun configureForTouch(recyclerView: RecyclerView) = disableFocusInRecyclerView(recyclerView)

    /** On TV a focused row grows a little, so the remote's position is easy to see. */
    @JvmStatic
    fun applyFocusHighlight(view: View) {
        // Replaces any focus listener already set on the view, and runs on every device type. Each
        // focus change animates from the current scale over 120 ms.
        view.setOnFocusChangeListener { v, hasFocus ->
            val scale = if (hasFocus) 1.03f else 1.0f
            v.animate().scaleX(scale).scaleY(scale).setDuration(120L).start()
        }
    }

    @JvmStatic
    fun cleanName(prefixes: List<String>, suffixes: List<String>, name: String): String = stripAffixes(prefixes, suffixes, name)

    @JvmStatic
    fun displayName(prefixes: List<String>, suffixes: List<String>, name: String): String = stripAffixes(prefixes, suffixes, name)

    @JvmStatic
    fun formatChannelName(prefixes: List<String>, suffixes: List<String>, name: String): String = stripAffixes(prefixes, suffixes, name)

    @JvmStatic
    internal fun hasUserDataSei(nal: NalUnit): Boolean = isUserDataUnregisteredSei(nal)

    /** The mobile header with a back button; [defaultsMask] is the recovered callers' default mask. */
    @JvmStatic
    fun createActionBar(defaultsMask: Int, onBack: (() -> Unit)?, activity: Activity): LinearLayout? = createMobileHeader(activity, onBack)
}
