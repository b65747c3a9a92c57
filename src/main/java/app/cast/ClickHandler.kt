/*
 * Handles clicks for many screens with one listener, where the integer kind chooses a branch in
 * onClick. Each branch casts target and extra to the types it expects, then calls into dialogs,
 * adapters, activities or callbacks. The secondary constructors set the kind for common pairs, so
 * callers don't pass the number themselves. Types are only checked when the click happens: if
 * target or extra doesn't match its kind, the cast throws ClassCastException then, not when the
 * listener is built. Any kind outside 0 to 28 falls through to the search-results branch.
 */
package app.cast

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.addon.ui.AddonRow
import app.addon.ui.AddonStreamCallback
import app.addon.ui.AddonUrlAction
import app.addon.ui.EpisodeAdapter
import app.addon.ui.ProviderItem
import app.playlists.OptionHandle
import app.epg2.ChannelGuideAdapter
import app.epg2.ChannelHeaderHolder
import app.epg2.ChannelListAdapter
import app.epg2.DayRailAdapter
import app.epg2.GuideListItem
import app.epg2.ProgrammeViewHolder
import app.home.channels.CategoryAdapter
import app.home.channels.CategoryViewHolder
import app.login.startDeviceLinkFromDialog
import app.organiser.ChannelRowHolder
import app.organiser.OrganiserRow
import app.playlists.PlaylistController
import app.player.PlayerActionLambda
import app.player.PlayerActivityCallback
import app.player.SubtitleStyles
import app.remote.SettingsActionHandler
import app.search.ChannelLoadCoroutine
import app.search.DayHeaderItem
import app.search.PlaybackStarter
import app.search.PlayerStateLambda
import app.search.SearchActivityAction
import app.search.SearchResultProvider
import app.search.SearchResultsAdapter
import androidx.activity.OnBackPressedDispatcherOwner
import app.tracking.DispatchLambda
import app.ui.DialogHelper
import kotlin.jvm.internal.Ref.BooleanRef
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonStream
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.addon.MetaVideo
import tv.mitalin.iptv.data.DeviceLink
import tv.mitalin.iptv.data.RecordingService
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.server.ServerIdCodec
import tv.mitalin.iptv.ui.epg.EpgGuideActivity
import tv.mitalin.iptv.ui.login.LoginActivity
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity
import tv.mitalin.iptv.ui.player.AddonPlayerActivity
import tv.mitalin.iptv.ui.search.SearchActivity
import tv.mitalin.iptv.util.PlaybackState

/** Shared click listener; [kind] selects which action runs with [target] and [extra]. */
class ClickHandler(
    val target: Any?,
    val kind: Int,
    val extra: Any?
) : View.OnClickListener {

    /**
     * Kind 9 stores the controller as target and the callback as extra. The callback runs only
     * after the controller's dialog has been closed.
     */
    constructor(controller: PlaylistController, callback: Function0<Any?>) : this(controller, 9, callback)
    /**
     * Kind 2 calls the stored function with the stored TextView, not with the view that was
     * clicked.
     */
    constructor(function: Function1<TextView, Any?>, view: TextView) : this(function, 2, view)
    constructor(function: Function1<MetaPreview, Any?>, preview: MetaPreview) : this(function, 7, preview)
    /**
     * The arguments are reordered here, so the dialog becomes target and the first argument
     * becomes extra. This matches kinds such as 0, 1, 18, 23, 24 and 27, which cast target to
     * Dialog.
     */
    constructor(extra: Any?, dialog: Dialog, kind: Int) : this(dialog, kind, extra)

    /**
     * The clicked view is never used, so each branch works only from target and extra.
     */
    override fun onClick(view: View) {
        when (kind) {
            // Kind 0 closes the current dialog and then opens the cast dialog for the Activity
            // held in extra.
            0 -> { val dialog = target as Dialog
                val activity = extra as Activity
                dialog.dismiss()
                CastDialogHelper.showCastDialog(activity)
            }
            // Kind 1 ends the cast session through the manager, then closes the dialog.
            1 -> { val castManager = extra as CastDiscoveryManager
                val dialog = target as Dialog
                castManager.disconnect()
                dialog.dismiss()
            }
            2 -> { (target as Function1<TextView, Any?>).invoke(extra as TextView) }
            3 -> { val adapter = target as EpisodeAdapter
                val video = extra as MetaVideo
                adapter.onEpisodeClick.invoke(video)
            }
            4 -> { val row = target as AddonRow
                val onMoveUp = extra as AddonUrlAction
                // If the row says it cannot move in that direction, the click is ignored. The
                // action is given only the row's url.
                if (row.canMoveUp) onMoveUp.invoke(row.url)
            }
            5 -> { val row = target as AddonRow
                val onMoveDown = extra as AddonUrlAction
                if (row.canMoveDown) onMoveDown.invoke(row.url)
            }
            // Kind 6 reverses the roles of kinds 4 and 5: the action is the target and the row is
            // the extra.
            6 -> { val onRemove = target as AddonUrlAction
                onRemove.invoke((extra as AddonRow).url)
            }
            7 -> { val onClicked = target as Function1<MetaPreview, Any?>
                val preview = extra as MetaPreview
                onClicked.invoke(preview)
            }
            8 -> { val controller = target as PlaylistController
                val button = extra as OptionHandle
                val dialog = controller.primary as Dialog
                // Kinds 8 and 9 act only while the controller's primary dialog is showing, so a
                // second click after it closes does nothing. The dialog is closed before the
                // action runs, and a handle with a null action just closes the dialog.
                if (dialog.isShowing) {
                    dialog.dismiss()
                    val action = button.action
                    if (action != null) (action as Function0<*>).invoke()
                }
            }
            9 -> { val controller = target as PlaylistController
                val callback = extra as Function0<*>
                val dialog = controller.primary as Dialog
                if (dialog.isShowing) {
                    dialog.dismiss()
                    callback.invoke()
                }
            }
            10 -> { val onSelected = target as AddonStreamCallback
                onSelected.invoke((extra as ProviderItem).value)
            }
            11 -> { val onClick = target as AddonStreamCallback
                onClick.invoke(extra as AddonStream)
            }
            // If a callback was supplied, only the callback runs. Otherwise a back press happens:
            // through the dispatcher when the activity owns one, so that registered back callbacks
            // get their turn, and through onBackPressed otherwise.
            12 -> { val activity = extra as Activity
                val callback = target as Function0<*>?
                if (callback != null) callback.invoke()
                else if (activity is OnBackPressedDispatcherOwner) activity.onBackPressedDispatcher.onBackPressed()
                else activity.onBackPressed()
            }
            13 -> { val holder = target as ChannelHeaderHolder
                val adapter = extra as DayRailAdapter
                // bindingAdapterPosition is NO_POSITION (-1) while the holder is being rebound or
                // removed. getOrNull then returns null and the click is dropped instead of
                // throwing.
                val position = holder.bindingAdapterPosition
                val day = adapter.days.getOrNull(position)
                if (day != null) adapter.selectProgramme(position, day, true)
            }
            14 -> { val holder = target as ProgrammeViewHolder
                val adapter = extra as ChannelListAdapter
                // The same stale-position guard applies here. The adapter callback gets both the
                // position and the item found at that position.
                val position = holder.bindingAdapterPosition
                val item = adapter.items.getOrNull(position)
                if (item != null) (adapter.onItemClick as Function2<Int, GuideListItem, Any?>).invoke(position, item)
            }
            // Kind 15 clears the guide's search field, hides the keyboard using the field's window
            // token, and then clears focus. If the service lookup isn't an InputMethodManager, the
            // hide step is skipped.
            15 -> { val input = target as EditText
                val activity = extra as EpgGuideActivity
                input.setText("")
                val imm = activity.getSystemService("input_method") as? InputMethodManager
                imm?.hideSoftInputFromWindow(input.windowToken, 0)
                input.clearFocus()
            }
            16 -> { val adapter = target as ChannelGuideAdapter
                val channel = extra as Channel
                // The callback gets the channel, null for the second argument, and 0 for both
                // times.
                val start = 0L
                val end = 0L
                (adapter.onProgrammeSelectedFn as Function4<Channel, Any?, Long, Long, Any?>)
                    .invoke(channel, null, start, end)
            }
            17 -> { val holder = target as CategoryViewHolder
                val adapter = extra as CategoryAdapter
                // A holder with no category bound ignores the click.
                val category = holder.category
                if (category != null) (adapter.onExitToRight as Function1<Category, Any?>).invoke(category)
            }
            // Kind 18 retries the device link. It resets the dialog to its requesting state and
            // cancels the activity's countdown and poll jobs. It then starts a new request in the
            // activity's lifecycleScope, which is cancelled if the activity is destroyed.
            18 -> { val activity = extra as LoginActivity
                val dialog = target as Dialog
                val icon = dialog.findViewById<ImageView>(R.id.dialog_device_icon)
                val spinner = dialog.findViewById<ProgressBar>(R.id.dialog_spinner)
                val codeText = dialog.findViewById<TextView>(R.id.dialog_user_code)
                val statusText = dialog.findViewById<TextView>(R.id.dialog_status)
                val retryButton = dialog.findViewById<Button>(R.id.dialog_retry)
                // The icon keeps its space so the layout does not shift.
                retryButton.visibility = View.GONE
                spinner.visibility = View.VISIBLE
                icon.visibility = View.INVISIBLE
                codeText.text = "------"
                statusText.text = activity.getString(R.string.login_status_requesting)
                activity.countdownJob?.cancel(null)
                activity.pollJob?.cancel(null)
                val owner = activity
                owner.lifecycleScope.launch { owner.startDeviceLinkFromDialog(spinner, icon, dialog, retryButton) }
            }
            19 -> { val activity = target as LoginActivity
                val link = extra as DeviceLink
                // The link url opens in whichever app handles ACTION_VIEW. If no app can, the
                // ActivityNotFoundException becomes a long toast instead of a crash.
                try {
                    activity.startActivity(Intent("android.intent.action.VIEW", Uri.parse(link.url)))
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(activity, R.string.login_no_browser, Toast.LENGTH_LONG).show()
                }
            }
            20 -> { val organiser = target as ChannelOrganiserActivity
                val holder = extra as ChannelRowHolder
                // Clicks do nothing while saving, or if the holder has no row. With a non-empty
                // selection the row's selection is toggled. The exception is the "__favourites__"
                // row outside group mode, which opens as a group instead. With an empty selection
                // and no group mode, the row opens as a group. In group mode with an empty
                // selection, the channel menu is shown.
                if (!organiser.saving) {
                    val tagged = holder.item
                    if (tagged != null) {
                        val selected = organiser.selectedIds
                        if (!selected.isEmpty() && (organiser.groupMode || tagged.rowId != "__favourites__")) {
                            ChannelOrganiserActivity.toggleSelection(organiser, tagged.rowId)
                        } else if (!organiser.groupMode) {
                            organiser.saveScrollPosition()
                            organiser.activeGroupId = tagged.rowId
                            organiser.groupMode = true
                            // Opening a group clears the selection and resets the filter before
                            // the group's saved query is put back into the search box.
                            selected.clear()
                            organiser.filterLabel = "All"
                            // The flag is raised only while setText runs. This lets a listener
                            // that checks it tell this change apart from typing, and it must be
                            // lowered again afterwards.
                            organiser.ignoreSearchChange = true
                            val search = organiser.search
                            search.setText(organiser.groupSearchQuery)
                            organiser.ignoreSearchChange = false
                            organiser.updateToolbar()
                            ChannelOrganiserActivity.reloadWithScroll(organiser, 3)
                        } else {
                            ChannelOrganiserActivity.showChannelMenu(organiser, tagged)
                        }
                    }
                }
            }
            21 -> { val organiser = target as ChannelOrganiserActivity
                val tagged = extra as OrganiserRow
                // Renaming is blocked while a save or a load is in progress.
                if (!organiser.saving && !organiser.loading) {
                    ChannelOrganiserActivity.renameChannel(organiser, tagged)
                }
            }
            22 -> { val player = target as AddonPlayerActivity
                val anchor = extra as View
                player.cancelControlsHide()
                // Content counts as local when contentId starts with file: or content:, in any
                // letter case. Local content gets no download or record entries.
                val isLocal = player.contentId.startsWith("file:", true) ||
                    player.contentId.startsWith("content:", true)
                val isActiveDownload = RecordingService.active
                val isRecording = RecordingService.active
                val items = ArrayList<String>()
                // The stop entry appears only while RecordingService reports an active job. The
                // open and debug entries always appear last.
                if (isRecording) items.add("Stop Active Download / Recording")
                if (!isLocal) {
                    items.add("Download for Offline Playback")
                    items.add("Record Stream")
                }
                items.add("Open Downloads & Recordings")
                items.add(player.getString(R.string.addon_stream_menu_debug))
                val titleView = player.textTitle
                // The first non-blank value wins: the title view's text, then the description,
                // then a fixed label. For example, an empty title view and a blank description
                // give "VOD Stream".
                val title = titleView.text?.toString()?.takeIf { !it.isBlank() } ?: player.description.takeIf { !it.isBlank() } ?: "VOD Stream"
                // The checks run in order and the prefix tests are case-sensitive. A contentId2
                // starting with "vod_" gives vod even if addonId2 is a server id. When contentId2
                // is null, the decision rests on addonId2.
                val sourceType = when {
                    player.contentId2?.let { it.startsWith("vod_", false) } == true -> "vod"
                    player.contentId2?.let { it.startsWith("series_", false) } == true -> "series"
                    player.addonId2?.let { ServerIdCodec.isServerId(it) } == true -> "server"
                    else -> "addon"
                }
                // The dialog and SettingsActionHandler both receive the same items list, so the
                // handler is built with exactly the entries shown.
                DialogHelper.showChoiceDialog(player, title, items, 0, anchor,
                    SettingsActionHandler(items, player, title, sourceType))
            }
            23 -> { val dialog = target as Dialog
                val activity = extra as AddonPlayerActivity
                // The current dialog is closed if it's still open. The subtitle style dialog then
                // gets two callbacks that each create a PlayerActionLambda with the activity and
                // call it.
                if (dialog.isShowing) dialog.dismiss()
                SubtitleStyles.showDialog(activity,
                    { PlayerActionLambda(activity, 20)() },
                    { PlayerActionLambda(activity, 21)() })
            }
            24 -> { val dialog = target as Dialog
                // This is the same guard as kind 9, but the dialog is the target and the callback
                // comes from extra.
                if (dialog.isShowing) {
                    dialog.dismiss()
                    (extra as Function0<*>).invoke()
                }
            }
            25 -> { val adapter = target as app.player.EpisodeAdapter
                val episode = extra as MetaVideo
                adapter.onEpisodeSelected.invoke(episode)
            }
            26 -> { val callback = target as PlayerActivityCallback
                callback.invoke(extra as Channel)
            }
            27 -> { val isSwitching = extra as BooleanRef
                val dialog = target as Dialog
                // The flag is read at click time, so a value set elsewhere after the listener was
                // built still keeps the dialog open.
                if (!isSwitching.element && dialog.isShowing) dialog.dismiss()
            }
            28 -> { val activity = target as SearchActivity
                val anchor = extra as ImageView
                val channel = activity.currentChannel
                // The URL is the first non-null of the global playback URL and the current
                // channel's URL. If both are null, or the chosen one is blank, the picker is not
                // shown.
                val url = PlaybackState.streamUrl ?: channel?.streamUrl ?: ""
                if (!url.isBlank()) {
                    CastDialogHelper.showCastPicker(activity,
                        SearchResultProvider(url, channel, activity),
                        PlayerStateLambda.STOP_PLAYBACK,
                        DispatchLambda(anchor, 19, activity),
                        PlaybackStarter(anchor, activity),
                        ChannelLoadCoroutine(activity),
                        SearchActivityAction(activity, 6))
                }
            }
            else -> { val adapter = target as SearchResultsAdapter
                // Every other kind value, including any value above 28 or below 0, is treated as a
                // day header click in the search results.
                val header = extra as DayHeaderItem
                adapter.onEpgClick.invoke(header)
            }
        }
    }
}
