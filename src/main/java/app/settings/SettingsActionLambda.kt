/*
 * One callable class that covers two kinds of settings action, picked by caseId. The first
 * secondary constructor stores its deques, layout and Ref for caseId 0 to 2, each of which calls
 * SettingsViewFactory.navigateForward with a different first number. The second constructor fixes
 * caseId to 3, whose branch sends a watch state update through TraktSyncCache.
 */
package app.settings

import android.content.Context
import android.widget.FrameLayout
import app.tracking.TrackingMediaItem
import app.tracking.TraktSyncCache
import app.tracking.WatchStateUpdate

/**
 * Fields are untyped so both constructors can share them; each branch of invoke casts them back to
 * the types its constructor stored.
 */
class SettingsActionLambda private constructor(
    private val caseId: Int,
    private val index: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val flag: Boolean,
    private val holder: Any?,
) : () -> Unit {
    /**
     * Takes index before caseId, the reverse of the primary constructor, and stores the Ref in
     * third and the layout in holder.
     */
    constructor(
        index: Int,
        caseId: Int,
        first: ArrayDeque<Int>,
        second: ArrayDeque<Int>,
        layout: FrameLayout,
        ref: kotlin.jvm.internal.Ref.ObjectRef<*>,
        flag: Boolean,
    ) : this(caseId, index, first, second, ref, flag, layout)

    /**
     * Stores context in first, key in second, item in third and the entries list in holder.
     */
    constructor(
        context: Context,
        key: String,
        item: TrackingMediaItem,
        index: Int,
        entries: ArrayList<Any?>,
        flag: Boolean,
    ) : this(3, index, context, key, item, flag, entries)

    override fun invoke() {
        when (caseId) {
            0 -> SettingsViewFactory.navigateForward(
                4,
                index,
                first as ArrayDeque<Int>,
                second as ArrayDeque<Int>,
                holder as FrameLayout,
                third as kotlin.jvm.internal.Ref.ObjectRef<*>,
                flag,
            )
            1 -> SettingsViewFactory.navigateForward(
                1,
                index,
                first as ArrayDeque<Int>,
                second as ArrayDeque<Int>,
                holder as FrameLayout,
                third as kotlin.jvm.internal.Ref.ObjectRef<*>,
                flag,
            )
            2 -> SettingsViewFactory.navigateForward(
                2,
                index,
                first as ArrayDeque<Int>,
                second as ArrayDeque<Int>,
                holder as FrameLayout,
                third as kotlin.jvm.internal.Ref.ObjectRef<*>,
                flag,
            )
            else -> {
                // The Int values in the entries list become the update's numbers, and the String
                // values are passed only when flag is true. The time is in whole seconds, e.g.
                // 1700000000500 ms gives 1700000000, and a tmdbId of zero or less is sent as null.
                TraktSyncCache.updateState(
                    first as Context,
                    second as String,
                    true,
                    WatchStateUpdate(
                        flag,
                        (holder as ArrayList<*>).filterIsInstance<Int>(),
                        (third as TrackingMediaItem).normalizedImdbId(),
                        index,
                        System.currentTimeMillis() / 1000L,
                        third.tmdbId?.takeIf { it > 0 },
                        if (flag) holder.filterIsInstance<String>().toSet() else emptySet()
                    )
                )
            }
        }
    }
}
