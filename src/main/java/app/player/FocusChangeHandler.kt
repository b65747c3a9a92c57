/*
 * Turns focus changes into calls back into one of two screens: the addon player's subtitle option
 * dialog or the sports hub's pin-rank row. The public constructors pack their arguments into
 * shared generic slots and tag them with a kind. onFocusChange then uses that kind to cast each
 * slot back in the same order.
 */
package app.player

import android.app.Activity
import android.app.Dialog
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.io.Serializable
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.ui.player.AddonPlayerActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/** kind 0 rebuilds an addon player option list on focus; other kinds update a sports hub entry. */
class FocusChangeHandler private constructor(
    private val kind: Int,
    private val container: LinearLayout,
    private val label: String,
    private val data: Serializable,
    private val owner: Activity,
    private val extra: Any,
    private val extra2: Any,
    private val extra3: KeyEvent.Callback
) : View.OnFocusChangeListener {

    /**
     * Stores the selection holder in data, items in extra, pairs in extra2 and the dialog in
     * extra3; a Dialog fits extra3 because it implements KeyEvent.Callback.
     */
    constructor(
        dialog: Dialog,
        container: LinearLayout,
        label: String,
        pairs: LinkedHashMap<*, *>,
        items: List<*>,
        selected: Ref.ObjectRef<View?>,
        activity: AddonPlayerActivity
    ) : this(0, container, label, selected, activity, items, pairs, dialog)

    /**
     * Stores ranks in data, the badge frame in extra and the two text views in extra2 and extra3.
     */
    constructor(
        ranks: ArrayList<String>,
        container: LinearLayout,
        activity: SportsHubActivity,
        badgeWrap: FrameLayout,
        label: String,
        pushItem: TextView,
        pushSummary: TextView
    ) : this(1, container, label, ranks, activity, badgeWrap, pushItem, pushSummary)

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        when (kind) {
            0 -> {
                // These casts must mirror the kind 0 constructor's slot order; any other order
                // would throw ClassCastException here.
                @Suppress("UNCHECKED_CAST")
                val sel = data as Ref.ObjectRef<View?>
                val host = owner as AddonPlayerActivity
                @Suppress("UNCHECKED_CAST")
                val items = extra as List<*>
                @Suppress("UNCHECKED_CAST")
                val pairs = extra2 as LinkedHashMap<*, *>
                val dialogTv = extra3 as Dialog
                // Only focus gain acts: the focused view is written into the shared holder before
                // showSubtitleOptions runs, so the holder already points at it during that call.
                if (hasFocus) {
                    sel.element = v
                    AddonPlayerActivity.showSubtitleOptions(dialogTv, container, label, pairs, items, sel, host)
                }
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val ranks = data as ArrayList<String>
                val hubActivity = owner as SportsHubActivity
                val badgeWrap = extra as FrameLayout
                val pushItem = extra2 as TextView
                val pushSummary = extra3 as TextView
                // Unlike kind 0, this runs on both focus gain and loss, and the focused view
                // itself is not passed on.
                SportsHubActivity.bindPinRank(ranks, container, hubActivity, badgeWrap, label, pushItem, pushSummary)
            }
        }
    }
}
