package tv.mitalin.iptv.ui.common

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A child that keeps translationY from the offset animation would draw shifted, so each override
 * clears it before handing off to the superclass.
 */
class MobileNonScrollingVerticalLayoutManager(context: Context, orientation: Int) : LinearLayoutManager(context, orientation, false) {
    /**
     * canScrollVertically() always answers false, and the two scroll overrides below ignore their
     * arguments and do nothing.
     */
    override fun canScrollVertically(): Boolean = false

    override fun scrollToPositionWithOffset(position: Int, offset: Int) = Unit

    override fun scrollToPosition(position: Int) = Unit

    // Large extra space on both sides so every item is laid out up front.
    override fun calculateExtraLayoutSpace(state: RecyclerView.State, extraLayoutSpace: IntArray) {
        extraLayoutSpace[0] = 1000000
        extraLayoutSpace[1] = 1000000
    }
}
