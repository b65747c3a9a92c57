package app.organiser

import android.view.View
import android.widget.LinearLayout
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity
import tv.mitalin.iptv.util.DisplayHelper

/**
 * Window insets of the organiser screen: first is the activity, second the header row and third
 * the toolbar; a wrong type throws ClassCastException at the cast.
 */
class DispatchingListener(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val mode: Int,
) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // This path requires an activity and two LinearLayouts, whatever the mode is.
        val activity = first as ChannelOrganiserActivity
        val rootLayout = second as LinearLayout
        val toolbar = third as LinearLayout

        // 8 is WindowInsetsCompat.Type.ime(). 15 combines status bars, navigation bars, caption
        // bar and IME, so the padding also lifts content above the keyboard.
        val imeVisible = insets.isVisible(8)
        val barInsets = insets.getInsets(15)
        v.setPadding(barInsets.left, barInsets.top, barInsets.right, barInsets.bottom)

        // Collapse the side panes while the keyboard is open on short screens
        val hideBars = if (imeVisible) {
            val density = activity.resources.displayMetrics.density
            // Density is floored at 1.0. For example, 1080 px at density 2.0 gives 540, which is
            // short, and 1920 px gives 960, which is tall.
            val scaleFactor = if (density < 1.0f) 1.0f else density
            val screenHeight = DisplayHelper.getScreenHeight(activity)
            val isTallScreen = (screenHeight / scaleFactor).toInt() >= 650
            !isTallScreen
        } else {
            false
        }
        rootLayout.visibility = if (hideBars) View.GONE else View.VISIBLE
        activity.playlistButton.visibility = if (hideBars) View.GONE else View.VISIBLE

        toolbar.visibility = if (hideBars) View.GONE else View.VISIBLE
        // The group button stays hidden outside group mode even when the bars are shown.
        val groupButtonVisible = !hideBars && activity.groupMode
        activity.groupButton.visibility =
            if (groupButtonVisible) View.VISIBLE else View.GONE

        // Insets are returned unconsumed, so child views still receive them.
        return insets
    }
}
