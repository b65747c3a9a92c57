/*
 * Packages a settings page move as a no-argument callback that runs later. It passes the same two
 * action queues, page container, page reference and flag to either navigateForward or
 * navigateBack.
 */
package app.settings

import android.widget.FrameLayout
import kotlin.jvm.internal.Ref.ObjectRef

final
class DeferredPageAction(
    private val primaryAction: ArrayDeque<Int>,
    private val pageRef: ObjectRef<() -> Any?>,
    private val secondaryAction: ArrayDeque<Int>,
    private val enabled: Boolean,
    private val pageContainer: FrameLayout,
    private val kind: Int,
) : () -> Unit {

    /**
     * Reorders the arguments and fixes kind at 3, so a callback built this way always calls
     * navigateForward.
     */
    constructor(
        primaryAction: ArrayDeque<Int>,
        secondaryAction: ArrayDeque<Int>,
        pageContainer: FrameLayout,
        pageRef: ObjectRef<() -> Any?>,
        enabled: Boolean,
    ) : this(primaryAction, pageRef, secondaryAction, enabled, pageContainer, 3)

    // Kind 3 moves forward; every other kind goes back.
    override fun invoke() {
        if (kind == 3) {
            SettingsViewFactory.navigateForward(3, 0, primaryAction, secondaryAction, pageContainer, pageRef, enabled)
        } else {
            SettingsViewFactory.navigateBack(primaryAction, secondaryAction, pageContainer, pageRef, enabled)
        }
    }
}
