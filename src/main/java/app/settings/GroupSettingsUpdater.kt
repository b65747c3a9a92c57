/*
 * Saves a group's favourite and hidden flags chosen by index, then refreshes the home rows,
 * re-renders the settings page and scrolls it back into place.
 */
package app.settings

import android.widget.FrameLayout
import app.home.channels.ActivityRef
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.ui.home.TvHomeActivity

internal class GroupSettingsUpdater(
    private val repository: GroupSettingsStore,
    private val groupRef: GroupRef,
    private val activityRef: ActivityRef,
    private val renderCallback: Ref.ObjectRef<(() -> Unit)?>,
    private val mode: Int,
    private val animate: Boolean,
    private val layout: FrameLayout,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        val playlistId = groupRef.playlistId
        val groupName = groupRef.groupId
        // Index 0 clears both flags, index 1 marks the group favourite and visible, and index 2
        // marks it favourite but hidden from TV.
        repository.saveSettings(
            playlistId,
            groupName,
            repository.getSettings(groupName, playlistId).copy(
                isFavorite = index != 0,
                isHiddenFromTv = index == 2,
            ),
        )
        val home = activityRef.activity as TvHomeActivity
        TvHomeActivity.refreshVisibleRows(home)
        // The render callback must be assigned before the first selection, or this throws.
        val callback = renderCallback.element
        if (callback == null) {
            throw UninitializedPropertyAccessException("lateinit property renderPage has not been initialized")
        }
        callback.invoke()
        SettingsViewFactory.postScrollTo(mode, layout, animate)
    }
}
