/*
 * A deferred action that posts the settings scroll again with the stored mode, layout and
 * animation flag.
 */
package app.settings

import android.widget.FrameLayout

internal class LayoutApplier(
    private val mode: Int,
    private val layout: FrameLayout,
    private val animate: Boolean,
) : () -> Unit {
    override fun invoke() {
        SettingsViewFactory.postScrollTo(this.mode, this.layout, this.animate)
    }
}
