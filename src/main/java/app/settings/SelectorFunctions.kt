/*
 * Each companion field is a ready instance whose id routes invoke to one branch. An argument of
 * the wrong type throws ClassCastException at that branch's cast.
 */
package app.settings

import android.view.View
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Category

// Shared single-argument selectors; [id] picks which one an instance runs.
final
class SelectorFunctions(arity: Int, private val id: Int) : kotlin.jvm.internal.Lambda<Any?>(arity), (Any?) -> Any? {

    /** A step in seconds as the duration rows word it: "30 seconds", "2 minutes". */
    private fun formatStep(seconds: Int): String = when {
        // Only whole minutes switch to minutes: 90 stays "90 seconds", and 0 gives "0 seconds".
        seconds == 1 -> "1 second"
        seconds >= 60 && seconds % 60 == 0 -> if (seconds == 60) "1 minute" else "${seconds / 60} minutes"
        else -> "$seconds seconds"
    }

    override fun invoke(p1: Any?): Any? {
        return when (id) {
            // Ids 0, 1 and 9 run the same projection under different field names.
            0 -> (p1 as Category).categoryId
            1 -> (p1 as Category).categoryId
            2 -> (p1 as Throwable).cause
            // Number arguments are truncated with toInt, so 30.7 formats as 30 seconds.
            3 -> "${formatStep((p1 as Number).toInt())} forward/backward"
            // trimEnd removes every trailing slash, so "a//" becomes "a".
            4 -> (p1 as String).trimEnd('/')
            // True for any text with a non-whitespace character; empty or all-space text gives
            // false.
            5 -> !(p1 as String).isBlank()
            6 -> "${formatStep((p1 as Number).toInt())} per click"
            7 -> (p1 as PlaylistEntity).sortOrder
            8 -> (p1 as PlaylistEntity).id
            9 -> (p1 as Category).categoryId
            else -> {
                // Ids 10 and above return the view's parent only when that parent is itself a
                // View, else null.
                val parent = (p1 as View).parent
                if (parent is View) parent else null
            }
        }
    }

    companion object {
        @JvmField
        val categoryId: SelectorFunctions = SelectorFunctions(1, 0)
        @JvmField
        val groupId: SelectorFunctions = SelectorFunctions(1, 1)
        @JvmField
        val throwableCause: SelectorFunctions = SelectorFunctions(1, 2)
        @JvmField
        val seekStepLabel: SelectorFunctions = SelectorFunctions(1, 3)
        @JvmField
        val pathSegment: SelectorFunctions = SelectorFunctions(1, 4)
        @JvmField
        val textFilter: SelectorFunctions = SelectorFunctions(1, 5)
        @JvmField
        val clickStepLabel: SelectorFunctions = SelectorFunctions(1, 6)
        @JvmField
        val playlistSortOrder: SelectorFunctions = SelectorFunctions(1, 7)
        @JvmField
        val playlistId: SelectorFunctions = SelectorFunctions(1, 8)
        @JvmField
        val categoryKey: SelectorFunctions = SelectorFunctions(1, 9)
        @JvmField
        val displayName: SelectorFunctions = SelectorFunctions(1, 10)
    }
}
