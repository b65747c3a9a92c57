/*
 * Dismisses the dialog on click and, unless hidePrimary is set, starts option.targetClass with
 * REORDER_TO_FRONT, bringing an existing instance forward, with no transition animation.
 */
package app.ui

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View

class DialogOptionClickListener(
    val dialog: Dialog,
    val hidePrimary: Boolean,
    val activity: Activity,
    val option: SectionOption,
) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
        if (!hidePrimary) {
            val intent = Intent(activity, option.targetClass)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            activity.startActivity(intent)
            activity.overridePendingTransition(0, 0)
        }
    }
}
