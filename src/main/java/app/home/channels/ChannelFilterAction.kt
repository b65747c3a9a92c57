/*
 * Runs one of several channel-dialog actions as a no-argument function, with the variant number
 * picking the branch in invoke. Each constructor packs its arguments into the same untyped fields,
 * and invoke casts them back to the types its branch expects, so what a field holds depends on the
 * variant. Variants 0 and 3 sort channels by name and save that order, and 1 and 2 unhide or hide
 * every listed channel. Each of those four then reopens the channel group dialog with a tag naming
 * the action. Any other variant hands off to ChannelOrderAdapter.removeItem.
 */
package app.home.channels

import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView
import app.addon.ui.OrderComparator
import app.settings.ChannelOrderAdapter
import app.settings.SortableRowHolder
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.ChannelStateStore
import tv.mitalin.iptv.data.LocalStoreRegistry
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity

// One class serves several dialog actions; `variant` selects which one runs.
internal class ChannelFilterAction private constructor(
    @JvmField val variant: Int,
    @JvmField val owner: Any?,
    @JvmField val items: Any?,
    @JvmField val target: Any?,
    @JvmField val isLandscape: Boolean,
    @JvmField val container: Any?,
    @JvmField val focusIndex: Any?,
    @JvmField val groupSettings: GroupSettingsStore,
    @JvmField val playlistId: Long,
    @JvmField val groupName: String,
    @JvmField val extra: Any?
) : Lambda<Any?>(0), Function0<Any?> {

    /**
     * Variant 4 runs the else branch. Arguments land in shifted slots: adapter in `container`,
     * context in `focusIndex`.
     */
    constructor(
        editor: SortableRowHolder,
        ref: Ref.ObjectRef<*>,
        view: TextView,
        flag: Boolean,
        dialog: ChannelOrderAdapter,
        store: GroupSettingsStore,
        playlistId: Long,
        groupName: String,
        context: Context,
        onDone: Function0<*>
    ) : this(4, editor, ref, view, flag, dialog, context, store, playlistId, groupName, onDone)

    /**
     * The caller picks the variant here. Activity goes to owner, channels to items, visibility to
     * target and stateKeys to extra, which is the layout that variants 0 to 3 read.
     */
    constructor(
        channels: List<Channel>,
        activity: TvHomeActivity,
        visibility: ChannelStateStore,
        isLandscape: Boolean,
        container: FrameLayout,
        focusIndex: Int?,
        store: GroupSettingsStore,
        playlistId: Long,
        groupName: String,
        stateKeys: HashSet<String>,
        variant: Int
    ) : this(variant, activity, channels, visibility, isLandscape, container, focusIndex, store, playlistId, groupName, stateKeys)

    /**
     * Fixed to variant 3, the group A-Z sort, with the same field layout as the constructor above.
     */
    constructor(
        activity: TvHomeActivity,
        channels: List<Channel>,
        store: GroupSettingsStore,
        playlistId: Long,
        groupName: String,
        visibility: ChannelStateStore,
        isLandscape: Boolean,
        container: FrameLayout,
        focusIndex: Int?,
        stateKeys: HashSet<String>
    ) : this(3, activity, channels, visibility, isLandscape, container, focusIndex, store, playlistId, groupName, stateKeys)

    /**
     * Fixed to variant 0, the favourites A-Z sort. Only the parameter order differs from the
     * variant 3 constructor.
     */
    constructor(
        activity: TvHomeActivity,
        channels: List<Channel>,
        store: GroupSettingsStore,
        playlistId: Long,
        visibility: ChannelStateStore,
        isLandscape: Boolean,
        container: FrameLayout,
        focusIndex: Int?,
        groupName: String,
        stateKeys: HashSet<String>
    ) : this(0, activity, channels, visibility, isLandscape, container, focusIndex, store, playlistId, groupName, stateKeys)

    /**
     * Every branch returns Unit. A cast throws ClassCastException if the fields were filled by a
     * constructor laid out for another variant.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        when (variant) {
            0 -> {
                // A-Z
                val activity = owner as TvHomeActivity
                val currentNames = activity.appearanceSettings.getChannelNamePrefixes()
                val selectedNames = activity.appearanceSettings.getChannelNameSuffixes()
                val comparator = OrderComparator(ChannelSortComparator(activity, currentNames, selectedNames, 0), 3, activity)
                val sorted = items as MutableList<Channel>
                // Sorts in place, so the list held in items is reordered and that same list is
                // saved and shown.
                sorted.sortWith(comparator)
                GroupDialogLauncher.updateFavouriteChannels(sorted, groupSettings, activity)
                // The sort mode is recorded under the favourites key rather than under groupName.
                groupSettings.setSortModeSynced(playlistId, 1, "__favourites__")
                GroupDialogLauncher.showChannelGroupDialog(
                    target as ChannelStateStore, isLandscape, sorted, activity,
                    container as FrameLayout, focusIndex as Int?, groupSettings, playlistId, groupName,
                    extra as HashSet<String>, "sort_fav_az"
                )
                return Unit
            }
            1 -> {
                val channels = items as List<Channel>
                // One setHiddenForIds call is made per playlist. For example, channels from
                // playlists 5, 5 and 7 give two calls, with two stream ids and then one, each
                // marked not hidden.
                channels.groupBy { it.playlistId }.forEach { (groupPlaylistId, group) ->
                    (target as ChannelStateStore).setHiddenForIds(groupPlaylistId, group.map { it.streamId }, false)
                }
                val activity = owner as TvHomeActivity
                // The change is announced once, after every playlist has been updated, and before
                // the dialog is rebuilt.
                LocalStoreRegistry.notifyChanged(activity.applicationContext)
                GroupDialogLauncher.showChannelGroupDialog(
                    target as ChannelStateStore, isLandscape, channels, activity,
                    container as FrameLayout, focusIndex as Int?, groupSettings, playlistId, groupName,
                    extra as HashSet<String>, "show_all_ch"
                )
                return Unit
            }
            2 -> {
                val channels = items as List<Channel>
                // Same per-playlist grouping as variant 1, but it passes true so every listed
                // channel becomes hidden.
                channels.groupBy { it.playlistId }.forEach { (groupPlaylistId, group) ->
                    (target as ChannelStateStore).setHiddenForIds(groupPlaylistId, group.map { it.streamId }, true)
                }
                val activity = owner as TvHomeActivity
                LocalStoreRegistry.notifyChanged(activity.applicationContext)
                GroupDialogLauncher.showChannelGroupDialog(
                    target as ChannelStateStore, isLandscape, channels, activity,
                    container as FrameLayout, focusIndex as Int?, groupSettings, playlistId, groupName,
                    extra as HashSet<String>, "hide_all_ch"
                )
                return Unit
            }
            3 -> {
                // A-Z
                val activity = owner as TvHomeActivity
                val currentNames = activity.appearanceSettings.getChannelNamePrefixes()
                val selectedNames = activity.appearanceSettings.getChannelNameSuffixes()
                // Differs from the variant 0 sort only in the numbers given to the two
                // comparators.
                val comparator = OrderComparator(ChannelSortComparator(activity, currentNames, selectedNames, 1), 4, activity)
                val sorted = items as MutableList<Channel>
                sorted.sortWith(comparator)
                val store = groupSettings
                val settings = store.getSettings(groupName, playlistId)
                // For a custom group, the sorted list is saved as the added (playlistId, streamId)
                // refs and the separate channel order is emptied.
                if (settings.isCustomGroup) {
                    store.setAddedChannelRefs(playlistId, groupName, sorted.map { Pair(it.playlistId, it.streamId) })
                    store.setChannelOrder(playlistId, groupName, emptyList())
                } else {
                    // For an ordinary group, added refs are rewritten only when some already
                    // exist, so an empty list stays empty.
                    if (!settings.addedChannelRefs.isEmpty()) {
                        store.setAddedChannelRefs(playlistId, groupName, sorted.map { Pair(it.playlistId, it.streamId) })
                    }
                    // Only channels of this playlist go into the order. For example, sorted
                    // channels from playlists 5, 7 and 5 with playlistId 5 store the two
                    // playlist-5 stream ids, in sorted order.
                    store.setChannelOrder(
                        playlistId,
                        groupName,
                        sorted.filter { it.playlistId == playlistId }.map { it.streamId }
                    )
                }
                // Sort mode is saved for this group after the order, then change listeners are
                // notified.
                store.setSortModeSynced(playlistId, 1, groupName)
                LocalStoreRegistry.notifyChanged(activity.applicationContext)
                GroupDialogLauncher.showChannelGroupDialog(
                    target as ChannelStateStore, isLandscape, sorted, activity,
                    container as FrameLayout, focusIndex as Int?, groupSettings, playlistId, groupName,
                    extra as HashSet<String>, "sort_ch_az"
                )
                return Unit
            }
            else -> {
                // Reached by variant 4 and by any number outside 0 to 3. The fields pass straight
                // to removeItem, with extra cast to a no-argument callback.
                ChannelOrderAdapter.removeItem(
                    owner as SortableRowHolder, items as Ref.ObjectRef<Any>, target as TextView, isLandscape,
                    container as ChannelOrderAdapter, groupSettings, playlistId, groupName, focusIndex as Context,
                    extra as () -> Unit
                )
                return Unit
            }
        }
    }
}
