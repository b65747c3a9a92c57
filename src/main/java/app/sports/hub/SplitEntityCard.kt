package app.sports.hub

import android.widget.FrameLayout
import android.widget.LinearLayout

/**
 * Handles to the two interactive halves of a split entity card: its container plus the main and
 * star buttons that focus moves between.
 */
data class SplitEntityCard(
    val container: LinearLayout,
    val mainBtn: LinearLayout,
    val starBtn: FrameLayout,
)
