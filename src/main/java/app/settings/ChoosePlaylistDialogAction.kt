/*
 * Shows a choice dialog for the remote-key action stored under sourceUrl and sourceUser, with the
 * current action preselected. Whichever option is picked is saved, and the key-mapping screen is
 * then redrawn. The labels in choices are shown to the user, and items holds the stored values.
 * The picked index is looked up in items, so the two lists must share the same order and length.
 */
package app.settings

import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/**
 * Opens the option picker for one setting; [variant] selects which callbacks are bound.
 */
class ChoosePlaylistDialogAction(
    private val activity: SettingsHubActivity,
    private val sourceUrl: String,
    private val sourceUser: String,
    private val items: List<String>,
    private val titlePrefix: String,
    private val titleSuffix: String,
    private val choices: ArrayList<String>,
    private val isSelected: Boolean,
    private val selectedName: String,
    private val variant: Int,
) : () -> Unit {
    override fun invoke() {
        when (variant) {
            0 -> {
                val cur = activity.remoteKeyMapper.getAction(sourceUrl, sourceUser)
                // If the stored action is not in items, indexOf returns -1 and the first row is
                // preselected. For example, items ["a","b"] with current "b" gives 1, and with
                // current "z" gives 0.
                val sel = items.indexOf(cur).takeIf { it >= 0 } ?: 0
                // The first lambda only redraws the mapping screen. The second receives the picked
                // row index, stores items at that index, then redraws with the same selectedName
                // and isSelected.
                activity.showChoiceDialog(titlePrefix + " • " + titleSuffix, choices, sel, { activity.showRemoteKeyMapping(selectedName, isSelected) }) { activity.remoteKeyMapper.setAction(sourceUrl, sourceUser, items[it]); activity.showRemoteKeyMapping(selectedName, isSelected) }
            }
            else -> {
                val cur = activity.remoteKeyMapper.getAction(sourceUrl, sourceUser)
                val sel = items.indexOf(cur).takeIf { it >= 0 } ?: 0
                activity.showChoiceDialog(titlePrefix + " • " + titleSuffix, choices, sel, { activity.showRemoteKeyMapping(selectedName, isSelected) }) { activity.remoteKeyMapper.setAction(sourceUrl, sourceUser, items[it]); activity.showRemoteKeyMapping(selectedName, isSelected) }
            }
        }
    }
}
