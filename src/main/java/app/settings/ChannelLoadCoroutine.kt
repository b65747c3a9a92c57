package app.settings

import android.content.Context
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.ui.PxConverter
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.model.Channel

/**
 * Loads the channel list and, if the groups screen is still the current one,
 * fills the group panel with it.
 */
internal suspend fun channelLoadCoroutine(
    owner: ArrayDeque<GroupPickerScreen>,
    context: Ref.ObjectRef<*>,
    state: Context,
    subtitleView: LinearLayout,
    backgroundView: GroupSettingsStore,
    contentView: ArrayDeque<Int>,
    binding: Ref.IntRef,
    options: Ref.ObjectRef<*>,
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
    // An empty stack counts as the first menu; unless the existing-group screen is on top, the
    // panel is left as it is.
    val value = owner.lastOrNull()
    if ((value ?: GroupPickerScreen.Menu) != GroupPickerScreen.ExistingGroup) return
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
