/*
 * Runs one of three category-menu actions, chosen by kind, and each one dismisses the dialog
 * first. Kind 0 jumps the home screen to the stored category, kind 1 opens the group-management
 * panel, and any other kind opens the group editor. Kind 0 and the other kinds open the group
 * panel instead when the device is neither in TV UI mode nor reports a leanback or television
 * feature.
 */
package app.settings

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import app.home.channels.ActivityRef
import app.home.channels.GroupFilterLauncher

/**
 * kind picks the action: 0 goes to the category, 1 manages groups, and any other value edits the
 * group held in state.
 */
internal class CategoryClickHandler(private val dialog: ResponsiveDialog, private val state: ActivityRef, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                dialog.dismiss()
                val activity = state.activity
                val uiModeManager = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                // Outside a TV device the groups screen opens instead of jumping to the category
                if (uiModeManager == null || uiModeManager.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION) {
                    val packageManager = activity.packageManager
                    // The panel opens only when both feature checks fail, so a device with a TV
                    // feature that is not in TV UI mode still takes the TV path.
                    if (!packageManager.hasSystemFeature("android.software.leanback")
                        && !packageManager.hasSystemFeature("android.hardware.type.television")) {
                        activity.showPanel("Manage groups") { frame, panel -> GroupFilterLauncher(activity, state.playlistId, state.sourceKey).invoke(frame, panel) }
                        return
                    }
                }
                val category = state.category
                // Favourites pins, and categories with no playlist id or an empty original id, do
                // nothing, so the dialog just closes.
                if (!category.isFavouritesPin) {
                    val playlistId = category.playlistId
                    if (playlistId != null && category.originalCategoryId.isNotEmpty()) {
                        // The home selects the category, reloads its channels and scrolls the list to it.
                        activity.selectCategory(category, true, false, false)
                    }
                }
            }
            1 -> {
                dialog.dismiss()
                val activity = state.activity
                val playlistId = state.playlistId
                activity.showPanel("Manage groups") { frame, panel -> GroupFilterLauncher(activity, playlistId, state.sourceKey).invoke(frame, panel) }
            }
            else -> {
                dialog.dismiss()
                val activity = state.activity
                val uiModeManager = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                val sourceKey = state.sourceKey
                if (uiModeManager == null || uiModeManager.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION) {
                    val packageManager = activity.packageManager
                    if (!packageManager.hasSystemFeature("android.software.leanback")
                        && !packageManager.hasSystemFeature("android.hardware.type.television")) {
                        activity.showPanel("Manage groups") { frame, panel -> GroupFilterLauncher(activity, state.playlistId, sourceKey).invoke(frame, panel) }
                        return
                    }
                }
                // On TV devices the editor opens directly for the playlist, source and group name
                // held in state.
                activity.openGroupEditor(state.playlistId, sourceKey, state.groupName, null)
            }
        }
    }
}
