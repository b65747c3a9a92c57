/*
 * Restyles a field's background from its focus state, using the activity's card background. The
 * order of the constructor arguments picks the behaviour. With (activity, editText), it restyles
 * the view whose focus changed and, when focus arrives and text is present, puts the cursor at the
 * end. With (editText, activity), it always restyles the given editText instead.
 */
package app.settings

import android.view.View
import android.widget.EditText
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class FocusBackgroundListener : View.OnFocusChangeListener {
    private val mode: Int
    private val editText: EditText
    private val activity: SettingsHubActivity

    constructor(
        editText: EditText,
        activity: SettingsHubActivity,
    ) {
        this.mode = 1
        this.editText = editText
        this.activity = activity
    }

    constructor(activity: SettingsHubActivity, editText: EditText) {
        this.mode = 0
        this.activity = activity
        this.editText = editText
    }

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        when (mode) {
            0 -> {
                view.background = activity.createCardBackground(hasFocus)
                if (hasFocus && editText.text.isNotEmpty()) {
                    editText.setSelection(editText.text.length)
                }
            }
            else -> editText.background = activity.createCardBackground(hasFocus)
        }
    }
}
