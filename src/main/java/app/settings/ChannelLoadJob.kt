package app.settings

import android.content.Context
import android.widget.FrameLayout
import android.widget.LinearLayout
import O0.i_2
import app.ui.ChannelListController
import kotlin.jvm.internal.Ref
import kotlin.jvm.internal.p_2
import kotlin.jvm.internal.q_2
import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.model.Channel

/** Loads the cached list and fills the container while the group list panel is still on top. */
class ChannelLoadJob(
    private val stateFlow: i_2<PanelState>,
    private val settingsFlow: Ref.ObjectRef<Any?>,
    private val context: Context,
    private val container: LinearLayout,
    private val channelRepository: GroupSettingsStore,
    private val channel: Channel,
    private val position: Int,
    private val playlistRefresh: ChannelListController,
    private val mirrorStateFlow: i_2<PanelState>,
    private val loadingState: q_2,
    private val selectionState: Ref.ObjectRef<Any?>,
    private val isFavorite: Boolean,
    private val sortIndex: Int,
    private val collector: p_2,
    private val listener: PanelListener,
    private val continuationFunction: (Any?, Any?) -> Unit,
    private val overlay: FrameLayout,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // The cached list is loaded before the panel check because the load suspends, and the
        // panel can change while it runs.
        val snapshot = settingsFlow.loadCachedList(context)
        // If the group list panel is no longer on top (a null state counts as RootPanel), the
        // loaded list is dropped so the container is not filled behind another panel.
        if ((stateFlow.f() ?: RootPanel) != GroupListPanel) return
        container.populateCustomGroups(
            context, channelRepository, channel, position, playlistRefresh, mirrorStateFlow,
            stateFlow, loadingState, selectionState, isFavorite, sortIndex, collector, listener,
            continuationFunction, overlay, snapshot,
        )
    }
}
