/*
 * Applies a sort mode chosen on a settings page. It saves the mode picked by pageIndex for the
 * snapshot's playlist and group and refreshes channels. It then either re-renders and scrolls the
 * current page or goes back.
 */
package app.settings

import android.widget.FrameLayout
import app.home.channels.ActivityRef
import kotlin.jvm.internal.Ref.ObjectRef
import tv.mitalin.iptv.data.GroupSettingsStore

final
internal class PageSwitchAction(private val store: GroupSettingsStore, private val snapshot: GroupRef, private val pageIndex: Int, private val refresher: ActivityRef, private val renderPageRef: ObjectRef<() -> Any?>, private val showLoading: Boolean, private val container: FrameLayout, private val primaryAction: ArrayDeque<Int>, private val secondaryAction: ArrayDeque<Int>) : () -> Unit {

    override fun invoke() {
        store.setSortModeSynced(snapshot.playlistId, SettingsViewFactory.sortModeIds[pageIndex], snapshot.groupId)
        refresher.refreshChannelsAfterLeavingSettings()
        // Mode 3 stays on the page, so renderPageRef must already hold the renderer or this throws
        // like an unset lateinit.
        if (SettingsViewFactory.sortModeIds[pageIndex] == 3) {
            val page = renderPageRef.element
                ?: throw UninitializedPropertyAccessException("lateinit property renderPage has not been initialized")
            page.invoke()
            SettingsViewFactory.postScrollTo(3, container, showLoading)
        } else {
            SettingsViewFactory.navigateBack(primaryAction, secondaryAction, container, renderPageRef, showLoading)
        }
    }
}
