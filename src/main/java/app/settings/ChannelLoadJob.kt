package app.settings

import android.content.Context
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.ui.PxConverter
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.model.Channel

/** Loads the cached list and fills the container while the group list panel is still on top. */
internal class ChannelLoadJob(
    private val stateFlow: ArrayDeque<GroupPickerScreen>,
    private val settingsFlow: Ref.ObjectRef<*>,
    private val context: Context,
    private val container: LinearLayout,
    private val channelRepository: GroupSettingsStore,
    private val channel: Channel,
    private val position: Int,
    private val playlistRefresh: PxConverter,
    private val mirrorStateFlow: ArrayDeque<Int>,
    private val loadingState: Ref.IntRef,
    private val selectionState: Ref.ObjectRef<*>,
    private val isFavorite: Boolean,
    private val sortIndex: Int,
    private val collector: Ref.BooleanRef,
    private val listener: BackAwareDialog,
    private val continuationFunction: Function2<*, *, *>,
    private val overlay: FrameLayout,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // The cached list is loaded before the panel check because the load suspends, and the
        // panel can change while it runs.
        val snapshot = SettingsViewFactory.loadCachedList(settingsFlow, context)
        // If the custom groups screen is no longer on top (an empty stack counts as the menu), the
        // loaded list is dropped so the container is not filled behind another panel.
        if ((stateFlow.lastOrNull() ?: GroupPickerScreen.Menu) != GroupPickerScreen.CustomGroups) return
        ChannelGroupPanel.populateCustomGroups(
            container,
            context, channelRepository, channel, position, playlistRefresh, mirrorStateFlow,
            stateFlow, loadingState, selectionState, isFavorite, sortIndex, collector, listener,
            continuationFunction, overlay, snapshot,
        )
    }
}
