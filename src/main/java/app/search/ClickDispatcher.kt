/*
 * Routes a click to one of many screen actions, chosen by an integer kind fixed at construction.
 * Each instance holds a target and a payload whose types depend on the kind, and onClick casts
 * both to those types before calling the matching action. A kind paired with values of the wrong
 * types therefore fails with a ClassCastException only when clicked. Any kind outside 0 to 25
 * clicks the payload as a multiview tile. Several kinds change shared state held in Ref boxes or
 * in the target activity.
 */
package app.search

import app.addon.ui.SeasonAdapter
import app.addon.ui.SeeAllCategory
import app.server.browse.ServerLibraryReorderLauncher
import app.settings.DialogController
import app.settings.ItemViewHolder
import app.settings.OptionsAdapter
import app.settings.PlaylistSetupDialog
import app.settings.PlaylistSource
import app.settings.Toggle
import app.settings.ToggleViewHolder
import app.sports.hub.KeyFilterDialog
import app.sports.hub.SportsDay
import app.sports.hub.SportsTeamList
import app.vod.EpisodeAdapter
import app.vod.SeriesDetailCallbacks
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.data.model.Season
import tv.mitalin.iptv.data.model.SeriesEpisode
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsLeague
import tv.mitalin.iptv.server.ServerRepository
import tv.mitalin.iptv.ui.multiview.MultiviewActivity
import tv.mitalin.iptv.ui.multiview.MultiviewTile
import tv.mitalin.iptv.ui.server.ServerManagerActivity
import tv.mitalin.iptv.ui.server.ServersBrowseActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * Click listener that dispatches on [kind] to one of several handlers,
 * using [target] and [payload] as that handler's inputs.
 */
class ClickDispatcher(
    val target: Any,
    val kind: Int,
    val payload: Any
) : View.OnClickListener {
    /**
     * The arguments are swapped: the adapter becomes the target and the card becomes the payload,
     * which is how kind 2 casts them.
     */
    constructor(card: ProgrammeItem, holder: SearchResultsAdapter) : this(holder, 2, card)
    /**
     * The TextView argument is dropped, so only the code holder and the activity are kept, as
     * target and payload for kind 9.
     */
    constructor(
        state: Ref.ObjectRef<String?>,
        @Suppress("UNUSED_PARAMETER") view: TextView,
        owner: ServerManagerActivity
    ) : this(state, 9, owner)
    constructor(cb: (DialogController?) -> Unit, controller: DialogController) : this(cb, 13, controller)

    override fun onClick(view: View) {
        when (kind) {
            0 -> (target as SearchResultsAdapter).onGroupClick.invoke((payload as GroupItem).group)
            1 -> (target as SearchResultsAdapter).isChannelSelected.invoke((payload as ChannelItem).channel)
            2 -> {
                val item = payload as ProgrammeItem
                val holder = target as SearchResultsAdapter
                val channel = item.channel
                // Every programme goes to the EPG handler with its programme: a catch-up one plays
                // from the archive, any other plays its channel.
                holder.epgDispatcher.invoke(channel, item.programme)
            }
            3 -> (target as SearchActionHandler).invoke(payload as DayHeaderRow)
            4 -> (target as SearchActionHandler).invoke(payload as String)
            5 -> (target as SearchActionHandler).invoke(payload as ProgrammeRow)
            6 -> (target as SearchActionHandler).invoke(payload as MatchedGroup)
            7 -> (target as SearchActionHandler).invoke(payload as Channel)
            8 -> {
                ServerLibraryReorderLauncher.launch(target as ServerManagerActivity, payload as TextView)
            }
            9 -> {
                // The code is read from the ref at click time, so a code stored after the listener
                // was built is still copied.
                val code = (target as Ref.ObjectRef<String?>).element
                val server = payload as ServerManagerActivity
                // With no code yet, nothing is copied and no toast is shown, but the view intent
                // below is still sent.
                if (code != null) {
                    val clipboard = server.getSystemService("clipboard") as? ClipboardManager
                    clipboard?.setPrimaryClip(ClipData.newPlainText("Plex Link Code", code))
                    Toast.makeText(server, "Copied code $code", Toast.LENGTH_SHORT).show()
                }
                // runCatching swallows a failure to start the activity, such as no app being able
                // to handle the intent, so the click cannot crash the screen.
                runCatching {
                    server.startActivity(Intent("android.intent.action.VIEW", Uri.parse("https://plex.tv/link")))
                }
            }
            10 -> {
                val owner = target as ServersBrowseActivity
                val card = payload as ServerRepository.ServerHomeRow
                owner.openCategory(SeeAllCategory(card.key, card.title, card.totalCount))
            }
            11 -> {
                val included = target as Ref.BooleanRef
                val toggle = payload as Switch
                // The shared flag is the source of truth: it is flipped first and the switch is
                // then set from it, never read from it.
                included.element = !included.element
                toggle.setChecked(included.element)
            }
            12 -> {
                val callback = target as PlaylistSetupDialog
                // The type is set before the form is shown, so the form opened next sees the
                // chosen source.
                callback.selectedType = payload as PlaylistSource
                callback.showPlaylistForm(null)
            }
            13 -> (target as (DialogController?) -> Unit).invoke(payload as DialogController)
            14 -> {
                SettingsHubActivity.DEFAULT_REQUEST_CODE
                val host = target as SettingsHubActivity
                // Saves the current scroll offset under the current page before the action runs,
                // so it can be restored later. With no scroll view, nothing is saved.
                host.scrollView?.let { scroller -> host.cachedStatuses.put(host.currentPage, scroller.scrollY) }
                (payload as () -> Unit).invoke()
            }
            15 -> {
                val viewHolder = target as ItemViewHolder
                val adapter = payload as OptionsAdapter
                val index = viewHolder.bindingAdapterPosition
                // An index of -1 means the holder is no longer bound to an item, so that click is
                // ignored rather than selecting a bad index.
                if (index != -1) adapter.onSelect.invoke(index)
            }
            16 -> {
                val item = target as Toggle
                val adapter = payload as ToggleViewHolder
                // The model is updated first, then the switch, then the callback with the same new
                // value; for example, checked false makes all three see true.
                val updated = !item.checked
                item.checked = updated
                adapter.switchView.setChecked(updated)
                item.onToggle.invoke(updated)
            }
            17 -> {
                SportsHubActivity.dateFormatCache
                (target as SportsHubActivity).showLeague(payload as SportsLeague)
            }
            18 -> {
                SportsHubActivity.dateFormatCache
                (target as SportsHubActivity).refreshEvent(payload as SportsEvent)
            }
            19 -> {
                SportsHubActivity.dateFormatCache
                val activity = target as SportsHubActivity
                activity.buildQuickSportsPanel(payload as TextView)
            }
            20 -> {
                SportsHubActivity.dateFormatCache
                val dialogRef = target as Ref.ObjectRef<KeyFilterDialog?>
                val activity = payload as SportsHubActivity
                (dialogRef.element ?: throw UninitializedPropertyAccessException("lateinit property dialog has not been initialized")).dismiss()
                activity.onFilterDialogDismissed()
            }
            // This row has no click action.
            21 -> {}
            22 -> {
                val activity = target as SportsHubActivity
                val date = (payload as SportsDay).date
                // add returns false when the date is already selected, so a second click on the
                // same day removes it and the selection toggles.
                if (!activity.selectedIds.add(date)) {
                    activity.selectedIds.remove(date)
                }
                activity.refreshList()
            }
            23 -> (target as SportsTeamList).eventCallback.invoke(payload as SportsEvent)
            24 -> (target as EpisodeAdapter).onClick.invoke(payload as SeriesEpisode)
            // The adapter's focus handler is cast to SeriesDetailCallbacks, so any other handler
            // type fails here.
            25 -> ((target as SeasonAdapter).focusHandler as SeriesDetailCallbacks).invoke(payload as Season)
            else -> (payload as MultiviewTile).callOnClick()
        }
    }
}
