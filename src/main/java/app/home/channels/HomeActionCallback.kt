/*
 * Runs one of several home-screen actions chosen by kind and returns the result as Any. It gives a
 * Boolean for the past-window reload and the initial category-panel focus request, Unit for the
 * profile callback and home reload, and a new AccountSessionStore for any other kind.
 */
package app.home.channels

import app.epg2.WindowBounds
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.ui.home.TvHomeActivity

@Suppress("UNUSED_VARIABLE", "RemoveRedundantQualifierName", "NOTHING_TO_INLINE", "SENSELESS_COMPARISON", "UNUSED_ANONYMOUS_PARAMETER", "USELESS_CAST", "USELESS_IS_CHECK", "REDUNDANT_INLINE_SUSPEND_FUNCTION_TYPE", "KotlinRedundantDiagnosticSuppress")
internal class HomeActionCallback(
    private val activity: TvHomeActivity,
    private val kind: Int
) : () -> Any {
override fun invoke(): Any = when (kind) {
    // Returns false and loads nothing when dayOffset is zero, no category is selected, or the
    // focused position has no row; it returns true only after loadChannelRows is called.
    0 -> run { val a = activity
        // Reload the rows of the selected category around the focused row's channel (48-hour window).
        if (a.dayOffset == 0) return@run false
        val category = a.selectedCategory ?: return@run false
        val adapter = a.epgRowAdapter
        val spineChannel = adapter.rows.getOrNull(adapter.focusedPosition)?.channel ?: return@run false
        val nowSec = System.currentTimeMillis() / 1000
        val contextSec = 0 * 3600L
        val redistributedStart = TvHomeActivity.currentHalfHourSeconds() - contextSec
        val redistributedEnd = redistributedStart + 172800L
        a.loadChannelRows(
            category,
            WindowBounds(redistributedStart, redistributedEnd, 0),
            spineChannel,
            nowSec,
            "Back-reset-past-window",
            false
        )
        true
    }
    1 -> activity.categoryPanelLayout?.requestInitialFocus("epg") == true
    2 -> {
        activity.onProfileChanged?.invoke()
        Unit
    }
    3 -> {
        activity.reloadHome(null)
        Unit
    }
    else -> AccountSessionStore(activity)
    }
}
