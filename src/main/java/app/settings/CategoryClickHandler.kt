package app.settings

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import app.home.channels.ActivityRef
import app.home.channels.GroupFilterLauncher
import app.home.channels.HomeDeferredRunnable

/**
 * Kind 0 jumps to a category, kind 1 manages groups, and any other kind edits one group. Each
 * branch dismisses the dialog first.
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
                    // The device still counts as a TV if it declares either feature. Only when the
                    // mode and both features all fail does the groups screen open.
                    if (!packageManager.hasSystemFeature("android.software.leanback")
                        && !packageManager.hasSystemFeature("android.hardware.type.television")) {
                        activity.openGroupsScreen(state.playlistId, state.sourceKey)
                        return
                    }
                }
                val category = state.category
                // Favourites pins and categories without a playlist id or original id do nothing
                // after the dismiss.
                if (!category.isFavouritesPin) {
                    val playlistId = category.playlistId
                    if (playlistId != null && category.originalCategoryId.isNotEmpty()) {
                        // An open overlay is closed before the selection changes.
                        if (activity.activeOverlay != null) {
                            activity.closeOverlay()
                        }
                        // Both selection ids are assigned before the reload and the adapter
                        // selection that follow.
                        activity.selectedPlaylistId = playlistId
                        activity.selectedCategoryId = category.categoryId
                        activity.reloadChannels(true, false)
                        activity.categoryAdapter.setSelection(playlistId, category.categoryId)
                        val position = activity.categoryAdapter.positionOf(category.categoryId)
                        // positionOf gives a negative value when the category is not listed. In
                        // that case no scroll is posted.
                        if (position >= 0) {
                            activity.recyclerCategories.post(HomeDeferredRunnable(activity, position, 3))
                        }
                        activity.updateCategoryHeader()
                    }
                }
            }
            1 -> {
                dialog.dismiss()
                val activity = state.activity
                val uiModeManager = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                // Same TV test as kind 0, combined into one flag.
                val isTelevision = (uiModeManager != null && uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION)
                    || activity.packageManager.let {
                        it.hasSystemFeature("android.software.leanback") || it.hasSystemFeature("android.hardware.type.television")
                    }
                val playlistId = state.playlistId
                if (!isTelevision) {
                    // No source key is passed here, unlike the other branches.
                    activity.openGroupsScreen(playlistId, null)
                } else {
                    activity.showPanel("Manage groups", GroupFilterLauncher(activity, playlistId, state.sourceKey))
                }
            }
            else -> {
                dialog.dismiss()
                val activity = state.activity
                val uiModeManager = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                val sourceKey = state.sourceKey
                // Off a TV device the groups screen for this source opens instead of the group
                // editor.
                if (uiModeManager == null || uiModeManager.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION) {
                    val packageManager = activity.packageManager
                    if (!packageManager.hasSystemFeature("android.software.leanback")
                        && !packageManager.hasSystemFeature("android.hardware.type.television")) {
                        activity.openGroupsScreen(state.playlistId, sourceKey)
                        return
                    }
                }
                activity.openGroupEditor(state.playlistId, sourceKey, state.groupName, null)
            }
        }
    }
}
