/*
 * A callback that, when invoked, sets the shared boolean reference to true for any role value.
 */
package app.vod

import kotlin.jvm.internal.Ref

class FlagSetter(
    val isItemSelected: Ref.BooleanRef,
    val role: Int
) : Function0<Unit> {
    override fun invoke() {
        when (role) {
            0 -> isItemSelected.element = true
            1 -> isItemSelected.element = true
            else -> isItemSelected.element = true
        }
    }
}
