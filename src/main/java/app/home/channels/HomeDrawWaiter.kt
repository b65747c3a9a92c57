/*
 * Holds back drawing of the home screen while a category switch settles. Returning false from
 * onPreDraw skips the frame, and returning true lets it draw once the listener is detached. The
 * first call stores its time in the shared drawStart.
 */
package app.home.channels

import android.os.SystemClock
import android.view.ViewTreeObserver
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.ui.home.TvHomeActivity

@Suppress("UNUSED_VARIABLE", "RemoveRedundantQualifierName", "NOTHING_TO_INLINE", "SENSELESS_COMPARISON", "UNUSED_ANONYMOUS_PARAMETER", "USELESS_CAST", "USELESS_IS_CHECK", "REDUNDANT_INLINE_SUSPEND_FUNCTION_TYPE", "KotlinRedundantDiagnosticSuppress")
internal class HomeDrawWaiter(
    private val drawStart: Ref.LongRef,
    private val activity: TvHomeActivity
    ) : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            val now = SystemClock.uptimeMillis()
            if (drawStart.element == 0L) drawStart.element = now
            val a = activity
            val categoryKey = a.pendingFocusCategoryId
                ?: a.selectedCategoryId2
            if (categoryKey != null) {
                val adapter = a.epgRowAdapter
                // Drawing resumes once the adapter shows the pending category and either its rows
                // are empty or the row list has focus with the panel hidden. Otherwise frames
                // wait: with a first call at 1000 ms, a frame at 1150 still blocks and one at 1200
                // releases.
                if (adapter.categoryKey == categoryKey && a.pendingCategoryId == categoryKey) {
                    if (adapter.rows.isEmpty()) { a.detachPreDrawListener(); return true }
                    val inputMode = a.categoryPanelVisible; if (!inputMode && a.recyclerEpgRows.hasFocus()) { a.detachPreDrawListener(); return true }
                }
                // Keep waiting for up to 200 ms while the activity is still alive.
                if (now - drawStart.element < 200L && !a.isFinishing && !a.isDestroyed) return false
            }
            a.detachPreDrawListener()
            return true
        }
    }
