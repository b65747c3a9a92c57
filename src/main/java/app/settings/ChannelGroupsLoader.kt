/*
 * Loads a playlist's channel groups off the main thread and shows them as a focusable list in the
 * parent frame. The token deque acts as a page stack: the result is used only if requestKey is
 * still the top entry, compared by identity. If no groups come back, only a notice is added to
 * content. Otherwise the list replaces everything in parent, and in the non-compact layout focus
 * is moved to a saved row.
 */
package app.settings

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import app.addon.ui.PositionFocusRunnable
import app.ui.PxConverter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.addon.AppUiTranslator
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Channel

internal suspend fun loadChannelGroups(
    token: ArrayDeque<GroupPickerScreen>,
    requestKey: PlaylistGroup,
    content: LinearLayout,
    context: Context,
    parent: FrameLayout,
    compactLayout: Boolean,
    resumeVisible: Ref.IntRef,
    subtitle: PlaylistEntity,
    root: GroupSettingsStore,
    firstChild: Channel,
    spacing: Int,
    dpToPx: PxConverter,
    onCountLoaded: Ref.BooleanRef,
    onBindHeader: BackAwareDialog,
    onItemClick: Function2<*, *, *>,
) {
    // The four-argument overload runs on Dispatchers.IO, and withContext suspends until it
    // returns, so the view work below runs back on the caller's dispatcher.
    val ordered = withContext(Dispatchers.IO) {
        loadChannelGroups(context, subtitle, root, firstChild)
    }
    // The page changed while loading; drop the result.
    if (token.lastOrNull() !== requestKey) return

    // In the empty case parent is left as it was and resumeVisible is not reset.
    if (ordered.isEmpty()) {
        content.removeAllViews()
        SettingsViewFactory.addSectionHeader(context, spacing, dpToPx, content, "No groups cached for this playlist yet.")
        return
    }

    // The label is translated once, before the adapter is built, and the adapter receives it as a
    // plain string.
    val messageText = AppUiTranslator.translateText(context, "Already in group")
    val groupList = FocusAwareRecyclerView(context, compactLayout, dpToPx).apply {
        layoutManager = LinearLayoutManager(context)
        itemAnimator = null
        isVerticalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
        clipToPadding = false
        setPadding(0, dpToPx(8), 0, dpToPx(16))
        adapter = ChannelListAdapter(
            ordered,
            context,
            compactLayout,
            dpToPx,
            spacing,
            messageText,
            subtitle,
            firstChild,
            root,
            onCountLoaded,
            onBindHeader,
            onItemClick,
        )
    }

    // Clearing parent first makes the list the frame's only child, filling it in both directions.
    parent.removeAllViews()
    parent.addView(
        groupList,
        ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    )

    if (!compactLayout) {
        // The saved row is clamped to a valid index, e.g. 12 with 5 groups gives 4 and -3 gives 0.
        // It is then reset to 0, so a later load starts at the top unless the value is set again.
        // post defers the focus move until the list has been attached.
        val targetIndex = (resumeVisible.element).coerceIn(0, ordered.lastIndex)
        resumeVisible.element = 0
        groupList.post(PositionFocusRunnable(groupList, targetIndex, 9))
    } else {
        resumeVisible.element = 0
    }
}
