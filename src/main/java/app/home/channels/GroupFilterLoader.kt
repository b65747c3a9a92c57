/*
 * Builds the group filter screen for one playlist: two fixed actions for showing or hiding every
 * group, then one toggle row per group with its display name, channel count and visibility. Hidden
 * state is read from the playlist's current settings each time the list is drawn. Everything is
 * handed to SettingsViewFactory.showSearchableList, which renders it into the given frame.
 */
package app.home.channels

import android.widget.FrameLayout
import app.epg2.GuideChannelAction
import app.settings.Action
import app.settings.Toggle
import app.settings.SettingsViewFactory
import tv.mitalin.iptv.data.GroupOrderStore
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.ui.home.TvHomeActivity

internal class GroupFilterLoader {
            /**
             * Reached without an instance, as GroupFilterLoader.showGroupFilter, from
             * GroupFilterLauncher once groups and counts have been loaded off the main thread.
             */
            companion object {
        /**
         * Shows the searchable group list in [frame]: "show all" / "hide all" actions,
         * then one checkable row per group with its channel count.
         */
        fun showGroupFilter(
            activity: TvHomeActivity,
            playlistId: Long,
            groups: List<Category>,
            frame: FrameLayout,
            sourceKey: String,
            groupSettingsStore: GroupSettingsStore,
            memberCounts: HashMap<String, Int>,
            groupOrderStore: GroupOrderStore,
            initialFilterText: String?
        ) {
            // Settings are read on every call, so a redraw after a change shows the current hidden
            // set.
            val currentSettings = activity.playlistSettings.getSettings(playlistId)
            val hidden = currentSettings.hiddenGroupIds
            // The two fixed actions differ only in the last argument to GroupVisibilityAction, 0
            // for show all and 1 for hide all; the first subtitle counts every group passed in, so
            // 12 groups gives "12 total groups".
            val groupItems = listOf(
                    Action(
                        "show_all_groups",
                        "Show all groups",
                        "${groups.size} total groups",
                        GroupVisibilityAction(
                            activity,
                            playlistId,
                            groups,
                            frame,
                            sourceKey,
                            groupSettingsStore,
                            memberCounts,
                            groupOrderStore,
                            0
                        )
                    ),
                    Action(
                        "hide_all_groups",
                        "Hide all groups",
                        "Untick every group, then enable only the ones you want",
                        GroupVisibilityAction(
                            activity,
                            playlistId,
                            groups,
                            frame,
                            sourceKey,
                            groupSettingsStore,
                            memberCounts,
                            groupOrderStore,
                            1
                        )
                    )
            )
            val channelItems = groups.mapIndexed { index, group ->
                val title = groupSettingsStore.getDisplayName(playlistId, group.categoryId, group.categoryName)
                // A group with no entry in memberCounts, such as a catalogue group with no cached
                // channels, shows "0 channels".
                val channelCount = memberCounts[group.categoryId] ?: 0
                // A row starts ticked unless its categoryId is in hiddenGroupIds. Every row's move
                // action gets the same groups list and its own index, and the cast needs that list
                // to be a MutableList at runtime, as groupListLoader returns.
                Toggle(
                    key = "grp_${group.categoryId}",
                    title = title,
                    subtitle = "$channelCount channels",
                    checked = group.categoryId !in hidden,
                    onToggle = GuideChannelAction(
                        kind = 1,
                        key = playlistId,
                        owner = activity,
                        payload = group
                    ),
                    onMove = CategoryMoveAction(
                        position = index,
                        groups = groups as MutableList<Category>,
                        groupOrderStore = groupOrderStore,
                        playlistId = playlistId,
                        activity = activity,
                        group = group,
                        frame = frame,
                        sourceKey = sourceKey,
                        groupSettingsStore = groupSettingsStore,
                        memberCounts = memberCounts
                    )
                )
            }
            // With no initialFilterText the editor key falls back to "grp_" plus the source key.
            SettingsViewFactory.showSearchableList(
                context = activity,
                frame = frame,
                hint = "Search groups...",
                editorKey = initialFilterText ?: "grp_$sourceKey",
                fixedItems = groupItems,
                sourceItems = channelItems,
                usePreferenceWrapper = null
            )
        }
    }
            }
