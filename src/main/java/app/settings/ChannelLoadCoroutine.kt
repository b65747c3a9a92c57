package app.settings

import android.content.Context
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.ui.PxConverter
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.model.Channel

/**
 * Loads the channel list and, if the groups screen is still the current one,
 * fills the group panel with it.
 */
suspend fun channelLoadCoroutine(
    owner: O0.i_2<*>,
    context: kotlin.jvm.internal.s_2<*>,
    state: Context,
    subtitleView: LinearLayout,
    backgroundView: GroupSettingsStore,
    contentView: O0.i_2<*>,
    binding: kotlin.jvm.internal.q_2,
    options: kotlin.jvm.internal.s_2<*>,
    showDisabled: Boolean,
    include: PxConverter,
    alpha: Int,
    descView: Int,
    playlist: Channel,
    view: FrameLayout,
) {
    // The list is loaded before the check below, so it is fetched even when the result is then
    // dropped.
    val cache = SettingsViewFactory.loadCachedList(context, state)
    // A null result counts as DeferredTask; unless it equals ThemeColors, the panel is left as it
    // is.
    val value = owner.f() as PipSession?
    if ((value ?: DeferredTask) != ThemeColors) return
    ChannelGroupPanel.populateGroupsAndPlaylists(
        subtitleView,
        backgroundView,
        contentView,
        owner,
        binding,
        options,
        state,
        showDisabled,
        include,
        alpha,
        descView,
        playlist,
        view,
        cache,
    )
}
