/*
 * Handles the two buttons on the addon manager screen, using the kind given at construction. Kind
 * 0 builds an add-addon dialog in code: a label and a single-line URL field inside a ScrollView,
 * with the field handed to DialogActionLambda as the positive action. Every other kind starts a
 * refresh. It shows the updating text and disables the refresh button, then launches
 * AddonManagerRefreshJob in the activity's lifecycle scope, so the job is cancelled if the
 * activity is destroyed.
 */
package app.addon.ui

import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.ui.AlertDialogBuilder
import app.ui.OptionsDialog
import epg.sync.DialogActionLambda
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.ui.addon.AddonManagerActivity

class ManagerClickListener(
    val activity: AddonManagerActivity,
    val kind: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            KIND_ADD_ADDON -> {
                // 12 dp of horizontal padding and 8 dp vertical, converted to pixels for this
                // device.
                val pad = activity.dpToPx(12)
                val container = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(pad, activity.dpToPx(8), pad, activity.dpToPx(8))
                }
                // Despite its name this is only a label showing the hint text; the URL is typed
                // into editText.
                val urlInput = TextView(activity).apply {
                    text = activity.getString(R.string.addon_manager_add_addon_hint)
                    setTextColor(0xFFFFFFFF.toInt()); textSize = 14f
                }
                val editText = EditText(activity).apply {
                    hint = activity.getString(R.string.addon_manager_add_addon_url_hint)
                    setTextColor(0xFFFFFFFF.toInt()); setHintTextColor(0xFF888888.toInt())
                    setSingleLine(true); textSize = 15f
                    // A transparent background leaves only the white text on the dialog's own
                    // background.
                    setBackgroundColor(0x00000000)
                }
                container.addView(urlInput); container.addView(editText)
                val scroll = ScrollView(activity).apply { isFillViewport = true; addView(container) }
                val builder = AlertDialogBuilder(activity)
                builder.title = activity.getString(R.string.addon_manager_add_addon)
                builder.view = scroll
                // The scroll view is registered with OptionsDialog.helper before the dialog is
                // created from the builder.
                OptionsDialog.helper.attachView(scroll)
                // The EditText itself, not its current text, is handed to the positive action, so
                // whatever is in the field at press time is available to it.
                builder.setPositiveButton(activity.getString(R.string.add), DialogActionLambda(editText, 1, activity))
                builder.setNegativeButton(activity.getString(R.string.cancel))
                val dialog = builder.create()
                // With ADJUST_RESIZE the window shrinks when the keyboard opens, and the
                // fill-viewport ScrollView can then scroll the field into view instead of it being
                // covered.
                dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                dialog.show()
                // Focus is requested after show(), once the field is attached to the dialog's
                // window.
                editText.requestFocus()
            }
            else -> {
                // The button is disabled before the job starts so repeated presses can't launch
                // overlapping refreshes; nothing in this listener enables it again.
                activity.buttonRefresh.text = activity.getString(R.string.addon_manager_updating)
                activity.buttonRefresh.isEnabled = false
                activity.lifecycleScope.launch { AddonManagerRefreshJob(activity).run() }
            }
        }
    }

    private companion object {
        const val KIND_ADD_ADDON = 0
    }
}
