/*
 * Click handler whose kind picks the action. Kind 0 finishes the activity, 1 runs its action
 * button, and any other value opens a single-choice channel-group dialog answered through
 * EpgGuideCallbacks kind 2.
 */
package app.epg2

import android.view.View
import app.ui.DialogHelper
import tv.mitalin.iptv.ui.epg.EpgGuideActivity

class EpgGuideClickListener(
    val activity: EpgGuideActivity,
    val kind: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> activity.finish()
            1 -> activity.onActionButtonClick()
            else -> {
                val a = activity
                val optsNow = a.groupOptions
                // No groups means no dialog.
                if (optsNow.isEmpty()) return
                val labels = optsNow.map { o ->
                    if (o.categoryId == null) "All Channels (${o.count})" else "${o.displayName} (${o.count})"
                }
                // The group matching selectedCategoryId is preselected, or the first item when
                // none matches.
                val checked = optsNow.indexOfFirst { it.categoryId == a.selectedCategoryId }.coerceAtLeast(0)
                DialogHelper.showSingleChoice(a, "Channel Group", labels, checked, null,
                    EpgGuideCallbacks(a, 2)
                )
            }
        }
    }
}
