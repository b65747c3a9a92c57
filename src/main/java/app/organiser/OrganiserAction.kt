/*
 * Runs one organiser toolbar or menu action per actionId, working on the activity's shared state:
 * organiserState, groupMode, activeGroupId and selectedChannelIds. Ids 13 and 14 return a new
 * EpgSourceLoader or PlaylistRepository, and every other branch returns Unit. An unknown id only
 * reloads the list with scroll 3, like several named branches. Id 6 hands a new id-12 action to
 * confirmDiscardChanges, and id 12 resets the state from its snapshot.
 */
package app.organiser

import app.tracking.DispatchLambda
import app.ui.AlertDialogBuilder
import epg.sync.DialogActionLambda
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity

internal class OrganiserAction(private val activity: ChannelOrganiserActivity, private val actionId: Int
) : Function0<Any> {

    override fun invoke(): Any {
            when (actionId) {
                0 -> {
                    // Favourites is offered only in group mode. The same array supplies both the
                    // shown labels and DialogActionLambda kind 3.
                    var groupSpecialOptions =
                        if (activity.groupMode) arrayOf(
                            "All",
                            "Visible",
                            "Hidden",
                            "Favourites"
                        )
                        else arrayOf("All", "Visible", "Hidden")

                    AlertDialogBuilder(activity).also {
                            it.title = "Show"
                            it.setItems(
                                groupSpecialOptions, DialogActionLambda(
                                    activity, 3, groupSpecialOptions )
                            )
                        }.show()
                }
                1 -> ChannelOrganiserActivity.showNewListDialog(activity)
                2 -> {
                    // With a null organiserState the add action does nothing.
                    if (activity.organiserState != null) {
                    // A real group in group mode receives channels directly. Otherwise the
                    // new-group dialog opens, prefilled only in group mode.
                    if (activity.groupMode &&
                        activity.activeGroupId != "__all__") {
                            activity.showAddChannelsDialog(
                                activity.activeGroupId
                            )
                        }
                        else {
                            val selectedChannels = activity.selectedChannelIds
                            // Selected ids are strings, and any that aren't integers are dropped:
                            // "12" and "abc" prefill [12].
                            val prefillChannelIds = when {
                                activity.groupMode && selectedChannels.isNotEmpty() ->
                                    selectedChannels.mapNotNull {
                                    it.toIntOrNull() }
                                else -> emptyList()
                            }
                            activity.showNewGroupDialog(prefillChannelIds, null)
                        }
                    }
                }
                3 -> ChannelOrganiserActivity.showNewListDialog(activity)
                4 -> {
                    // reset = clear selection + reload
                    activity.selectedChannelIds.clear()
                    ChannelOrganiserActivity.reloadWithScroll(activity, scroll = 3)
                }
                5 ->  activity.saveChanges()
                6 ->   activity.confirmDiscardChanges(OrganiserAction(activity, 12))
                7 ->   activity.exitOrganiser(false)
                8 ->  {
                    AlertDialogBuilder(activity).also {
                        it.title = "Choose playlist"
                        it.setItems(
                            activity.groupOrder.map { it.label }.toTypedArray(),
                            ChannelOrganiserDialogListener(activity,0))
                    }.show()
                }

                9 -> ChannelOrganiserActivity.setGroupMode(activity, value = false)
                10 -> ChannelOrganiserActivity.setGroupMode(activity, value = true)
                11 -> activity.organiserState?.let { overrides ->
                    val favoriteCount = overrides.getChannels(
                        "__favourites__")
                        .size
                    // Builds (id, label) pairs: All and Favourites first, then categories put
                    // through mergeDistinctWithSaved with the saved order (falling back to the
                    // snapshot's groupOrder), keyed by categoryId. With 40 channels and 3
                    // favourites the first two read "All channels (40)" and "★ Favourites (3)".
                    val groupOptions = listOf(
                        "__all__" to "All channels (${overrides.snapshot.channels.size})",
                        "__favourites__" to "★ Favourites ($favoriteCount)"
                    ) + overrides.getCategories().mergeDistinctWithSaved(
                        overrides.order ?: overrides.snapshot.groupOrder,
                        Category::categoryId).map { category
                        -> category.categoryId to overrides.getCategoryName(category) }

                    // Only the labels are shown; DispatchLambda kind 11 gets the full pair list,
                    // so the ids travel with it.
                    activity.showGroupPicker("Choose group", groupOptions.map { (_, label) -> label },
                        DispatchLambda(activity, 11, groupOptions)
                    )
                }
                12 -> activity.organiserState?.let { overrides ->
                    val snapshot = overrides.snapshot
                    if (snapshot != null) {
                        // Swaps the edited overrides for fresh PlaylistOverrides of the same
                        // snapshot, which drops unsaved edits. Nothing happens when the state or
                        // its snapshot is null.
                        activity.organiserState = PlaylistOverrides(snapshot)
                        activity.selectedChannelIds.clear()
                        activity.updateToolbar()
                        ChannelOrganiserActivity.reloadWithScroll(activity, scroll = 3)
                    }
                }
                // These two branches return the created object instead of Unit.
                13 -> return EpgSourceLoader(activity)
                14 -> return PlaylistRepository(activity)
                else -> ChannelOrganiserActivity.reloadWithScroll( activity, scroll = 3)

            }
            return Unit
    }
}
