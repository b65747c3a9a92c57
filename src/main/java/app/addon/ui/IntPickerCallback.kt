/*
 * Adapts three kinds of callback to one untyped function that takes a single argument and always
 * returns Unit. Each constructor fixes the kind and what the target and position mean. invoke then
 * casts the argument to the type that kind expects, so an argument of the wrong type throws
 * ClassCastException.
 */
package app.addon.ui

import tv.mitalin.iptv.ui.sports.SportsHubActivity

class IntPickerCallback : (Any?) -> Any {
    private val kind: Int
    private val position: Int
    private val target: Any

    constructor(fallback: Int, onPicked: (Int) -> Unit) {
        kind = 0
        position = fallback
        target = onPicked
    }

    constructor(onToggled: (Int, Boolean) -> Unit, position: Int) {
        kind = 1
        target = onToggled
        this.position = position
    }

    constructor(activity: SportsHubActivity, position: Int) {
        kind = 2
        target = activity
        this.position = position
    }

    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(s: Any?): Any {
        when (kind) {
            0 -> {
                // Kind 0 expects a String: "12" picks 12, while "abc" picks the fallback.
                val picked = s as String
                (target as (Int) -> Unit).invoke(picked.toIntOrNull() ?: position)
            }
            1 -> {
                val checked = s as Boolean
                (target as (Int, Boolean) -> Unit).invoke(position, checked)
            }
            else -> {
                val value = (s as Number).toInt()
                val activity = target as SportsHubActivity
                activity.dayCache.put(position, value)
                activity.cardsPerRow = position
            }
        }
        return Unit
    }
}
