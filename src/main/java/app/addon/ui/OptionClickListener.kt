package app.addon.ui

import android.view.View
import android.widget.LinearLayout
import tv.mitalin.iptv.ui.addon.AddonSettingsActivity

/**
 * OnClickListener for a setting row. For a choice setting it shows a picker
 * with all option labels and the current selection; otherwise it steps the
 * value in [container].
 */
internal class OptionClickListener(
    private val multiSelect: Boolean,
    private val options: List<Int>,
    private val selection: SliderState,
    private val activity: AddonSettingsActivity,
    private val title: String,
    private val key: String,
    private val container: LinearLayout,
    private val valueText: (Int) -> String,
    private val defaultValue: Int,
    private val valueFormatter: (Int) -> Unit,
) : View.OnClickListener {

    override fun onClick(v: View) {
        // Non-choice settings step the value up by one on each click, with no dialog.
        if (!multiSelect) {
            AddonSettingsActivity.stepValue(container, 1)
            return
        }

        // Choice setting — show a dialog with all options
        val optionList = options.map { valueText(it) to it.toString() }
        val current = selection.index
        // Falls back to the default when the stored index is out of range, e.g. -1 or past the end
        // of the values.
        val currentVal = if (current in selection.values.indices) selection.values[current].toIntOrNull() ?: defaultValue else defaultValue
        activity.showChoiceDialog(
            title,
            optionList,
            IntPickerCallback(currentVal, valueFormatter),
            activity.prefs,
            key,
            currentVal.toString(),
        )
    }
}
