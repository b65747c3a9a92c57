/*
 * Scroll view that lets the base class handle each child focus request, then, unless autoScroll is
 * set, posts a BackgroundTask carrying this view, the focused view and the child.
 */
package app.settings

import android.content.Context
import android.view.View
import android.widget.ScrollView
import app.cast.BackgroundTask

class FocusAwareScrollView(
    val index: Int,
    context: Context,
    val autoScroll: Boolean,
) : ScrollView(context) {
    override fun requestChildFocus(child: View, focused: View) {
        when (index) {
            0 -> {
                super.requestChildFocus(child, focused)
                if (!autoScroll) {
                    // The task runs after the current focus pass; the two branches differ only in
                    // the code handed over, 19 for index 0 and 20 for any other index.
                    post(
                        BackgroundTask(
                            this,
                            focused,
                            child,
                            19
                        )
                    )
                }
            }
            else -> {
                super.requestChildFocus(child, focused)
                if (!autoScroll) {
                    post(
                        BackgroundTask(
                            this,
                            focused,
                            child,
                            20
                        )
                    )
                }
            }
        }
    }
}
