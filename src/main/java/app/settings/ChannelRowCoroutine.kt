package app.settings

import android.content.Context
import android.widget.LinearLayout
import app.ui.PxConverter
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.model.Channel

// Loads the lists for the channel row and rebuilds [layout] with them, but only while the
// new custom group screen is still the current one (an empty stack counts as the first menu).

internal suspend fun fetchPlaylistsContaining(
    pages: ArrayDeque<GroupPickerScreen>,
    groupsRef: Ref.ObjectRef<*>,
    context: Context,
    layout: LinearLayout,
    channel: Channel,
    selected: LinkedHashSet<*>,
    labelColor: Int,
    compact: Boolean,
    px: PxConverter,
    accentColor: Int,
) {
    val lists = SettingsViewFactory.loadCachedList(groupsRef, context)
    // Loading suspends, so the page stack can change meanwhile. If another page is now on top, the
    // loaded lists are dropped instead of being built into layout.
    if ((pages.lastOrNull() ?: GroupPickerScreen.Menu) != GroupPickerScreen.NewGroup) return
    @Suppress("UNCHECKED_CAST")
    ChannelGroupPanel.populatePlaylists(layout, channel, selected as LinkedHashSet<Long>, context, labelColor, compact, px, accentColor, lists)
}
