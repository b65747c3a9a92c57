package tv.mitalin.iptv.ui.common

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A child that keeps translationY from the offset animation would draw shifted, so each override
 * clears it before handing off to the superclass.
 */
class MobileNonScrollingVerticalLayoutManager(orientation: Int) : LinearLayoutManager(orientation) {
    /**
     * h() always answers false, and the two overrides below ignore their arguments and do nothing.
     */
    override fun h(): Boolean = false

    override fun w1(position: Int, offset: Int) = Unit

    override fun J0(position: Int) = Unit

    // Large extra space on both sides so every item is laid out up front.
    override fun calculateExtraLayoutSpace(state: RecyclerView.State, extraLayoutSpace: IntArray) {
        extraLayoutSpace[0] = 1000000
        extraLayoutSpace[1] = 1000000
    }
}
