/*
 * When a child gains focus, smoothly scrolls so the child's centre lines up with the viewport's
 * centre, clamped between 0 and the container's scroll range; losing focus does nothing.
 */
package app.home.channels

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView

class ScrollOnFocusListener(
    val scrollView: ScrollView,
    val listContainer: LinearLayout
) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        if (hasFocus) {
            val viewportH = scrollView.height
            val itemTop = view.top
            val itemCenter = itemTop + view.height / 2
            // Example: viewport 600, item top 900, height 100 gives centre 950 and target 650; a
            // 1200 container caps it at 600.
            val target = (itemCenter - viewportH / 2).coerceAtLeast(0)
            val maxScroll = (listContainer.height - viewportH).coerceAtLeast(0)
            scrollView.smoothScrollTo(0, target.coerceAtMost(maxScroll))
        }
    }
}
