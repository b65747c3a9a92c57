package app.settings

import android.content.Context
import android.widget.LinearLayout
import app.ui.PxConverter
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.model.Channel

// Loads the lists for the channel row and rebuilds [layout] with them, but only while the
// DialogShowListener page is still the current one (an empty stack counts as RootPage).

internal suspend fun fetchPlaylistsContaining(
    pages: ArrayDeque<BrowserPage>,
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
    val lists = ChannelListPage.loadGroups(groupsRef, context)
    // Loading suspends, so the page stack can change meanwhile. If another page is now on top, the
    // loaded lists are dropped instead of being built into layout.
    if ((pages.lastOrNull() ?: RootPage) != DialogShowListener) return
    ChannelGroupRows.build(layout, channel, selected, context, labelColor, compact, px, accentColor, lists)
}
