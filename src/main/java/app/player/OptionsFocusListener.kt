package app.player

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.ui.player.AddonPlayerActivity

/**
 * When the add-on player's subtitle dialog shows, the row [checkedIndex] of [leftColumn] (the
 * language that plays now, else Off) takes focus, which fills [rightColumn] with its tracks. On a
 * touch screen, where the row cannot take focus, the tracks are shown directly.
 */
class OptionsFocusListener(
    private val leftColumn: LinearLayout,
    private val checkedIndex: Ref.IntRef,
    private val activeTrackPath: Ref.ObjectRef<View?>,
    private val labels: List<String>,
    private val rightColumn: LinearLayout,
    private val activity: AddonPlayerActivity,
    private val offEntries: List<TrackPathEntry>,
    private val tracksByLanguage: LinkedHashMap<String, MutableList<TrackPathEntry>>,
    private val dialog: Dialog,
) : DialogInterface.OnShowListener {
    override fun onShow(d: DialogInterface) {
        val index = checkedIndex.element.coerceIn(0, (leftColumn.childCount - 1).coerceAtLeast(0))
        val row = leftColumn.getChildAt(index) ?: return
        if (row.requestFocus()) return
        val label = labels.getOrNull(index) ?: return
        activeTrackPath.element = row
        AddonPlayerActivity.showSubtitleOptions(dialog, rightColumn, label, tracksByLanguage, offEntries, activeTrackPath, activity)
    }
}
