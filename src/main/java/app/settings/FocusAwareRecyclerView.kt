package app.settings

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.cast.BackgroundTask
import app.ui.PxConverter

class FocusAwareRecyclerView(
    context: Context,
    private val skipFocusScroll: Boolean,
    private val focusScroller: PxConverter,
) : RecyclerView(context, null) {

    /** Whether a focused row is scrolled to the middle (the posted scroll reads this). */
    val centerOnFocus: Boolean get() = !skipFocusScroll

    override fun requestChildFocus(child: View, focused: View) {
        super.requestChildFocus(child, focused)
        // super always runs, so focus still moves. Only the extra scroll is skipped.
        if (skipFocusScroll) return

        // Posting defers the scroll until this focus change has been handled.
        post(BackgroundTask(this, focused, focusScroller, 18))
    }

}
