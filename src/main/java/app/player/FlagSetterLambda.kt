package app.player

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.model.Channel

/** Sets [flag] to the given boolean; for a channel it sets [flag] and returns false. */
internal class FlagSetterLambda(
    private val flag: Ref.BooleanRef,
    private val state: Int
) : Lambda<Any>(1), (Any?) -> Any {
    override fun invoke(value: Any?): Any {
        when (state) {
            // States 0 to 3 behave the same. A non-Boolean value throws ClassCastException.
            0 -> flag.element = value as Boolean
            1 -> flag.element = value as Boolean
            2 -> flag.element = value as Boolean
            3 -> flag.element = value as Boolean
            else -> {
                // Any other state requires a Channel, or the cast throws. The value itself is
                // ignored. Only this branch returns false instead of Unit.
                value as Channel
                flag.element = true
                return false
            }
        }
        return Unit
    }
}
