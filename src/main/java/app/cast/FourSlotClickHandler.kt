/*
 * Handles taps for several unrelated screens with one listener: `kind` picks a branch, and each
 * branch casts the four untyped slots to the objects it needs. Each secondary constructor fixes
 * `kind` and places its typed arguments into the slot order that its branch reads. Branches run on
 * the UI thread. Slow work is handed to an executor, a delayed post or a lifecycle coroutine, and
 * the results come back through the callbacks carried in the slots. Several branches close a
 * dialog or cancel a job before they invoke follow-up callbacks.
 */
package app.cast

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.host.HostActivity
import app.kotlin.AppHelpers
import app.home.channels.HomeActionCallback
import app.remote.DiscoveryManager
import app.remote.probeTaskCoroutine
import app.remote.SettingsActionHandler
import app.tracking.ActionLambda
import app.ui.CatalogItem
import app.ui.DialogHelper
import app.vod.BrowseFocusAction
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.launch
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsLeague
import tv.mitalin.iptv.data.sports.SportsStanding
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.data.sports.SportsText
import tv.mitalin.iptv.data.sports.SportsWatchOption
import tv.mitalin.iptv.server.MediaServerConfig
import tv.mitalin.iptv.server.ServerType
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.server.ServerManagerActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import tv.mitalin.iptv.ui.vod.SeriesBrowseActivity
import tv.mitalin.iptv.ui.vod.VodSearchActivity

/**
 * Click listener shared by several screens; [kind] selects the action and the
 * four slots hold the values it works on.
 */
class FourSlotClickHandler(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val kind: Int,
) : View.OnClickListener {

    /**
     * The view passed third goes into the second slot, and the argument passed second goes into
     * the third slot. The caller still chooses `kind`.
     */
    constructor(first: Any?, third: Any?, view: TextView, fourth: Any?, kind: Int) :
        this(first, view, third, fourth, kind)

    /**
     * Fixes kind 7; the arguments keep their order, so the change callback, summary view, option
     * supplier and dismiss callback fill slots one to four.
     */
    constructor(
        onChanged: (Int) -> Unit,
        summary: TextView,
        option: () -> CharSequence,
        onDismiss: () -> Unit,
    ) : this(onChanged, summary, option, onDismiss, 7)

    /**
     * Fixes kind 6, the checkbox toggle branch.
     */
    constructor(
        checked: BooleanRef,
        toggle: TextView,
        onChanged: (Boolean) -> Unit,
        onDismiss: () -> Unit,
    ) : this(checked, toggle, onChanged, onDismiss, 6)

    /**
     * Fixes kind 4, the catalog filter apply branch.
     */
    constructor(
        showAll: BooleanRef,
        items: ArrayList<CatalogItem>,
        dialog: Dialog,
        onApply: (List<String>, Set<String>, Boolean) -> Unit,
    ) : this(showAll, items, dialog, onApply, 4)

    /**
     * Fixes kind 1 and swaps the status view into the second slot and the container ref into the
     * fourth, matching the casts in the scan branch.
     */
    constructor(
        scanning: BooleanRef,
        deviceListContainer: ObjectRef<LinearLayout?>,
        cast: CastDiscoveryManager,
        statusText: TextView,
    ) : this(scanning, statusText, cast, deviceListContainer, 1)

    /**
     * Slot contents must match what the chosen branch casts them to, or the click throws
     * ClassCastException. Any kind without its own branch, 10 included, falls through to the
     * playlist pill branch.
     */
    override fun onClick(view: View) {
        when (kind) {
            // Sends a typed URL to the Cast receiver.
            0 -> {
                val et = first as EditText
                val statusText = second as TextView
                val cast = third as CastDiscoveryManager
                val activity = fourth as Activity

                // Null text becomes empty, and empty input returns before the status view is
                // touched.
                val url = et.text?.toString()?.trim().orEmpty()
                if (url.isEmpty()) return

                // The status view is marked busy and disabled before the request is handed off.
                statusText.text = "..."
                statusText.isEnabled = false

                val updateUi = DispatchLambda(statusText, activity, url, 0)
                val trimmed = url.trim()
                if (trimmed.isEmpty()) {
                    updateUi.invoke(null)
                    return
                }
                // The request runs on the manager's executor, off the UI thread, and receives
                // `updateUi` so the result can reach the status view.
                cast.executor.execute(BackgroundTask(trimmed, cast, updateUi, 1))

            }
            // Starts a fresh device scan.
            1 -> {
                val scanning = first as BooleanRef
                val deviceListContainer = fourth as ObjectRef<LinearLayout?>
                val cast = third as CastDiscoveryManager
                val statusText = second as TextView

                // Sets the flag, shows the list and clears earlier devices first, so the list only
                // holds devices found by this scan.
                scanning.element = true
                deviceListContainer.element?.visibility = View.VISIBLE
                cast.devices.clear()
                cast.startDiscovery()

                // After 2000 ms, a kind 0 task runs on the UI thread with the flag, manager and
                // container to handle the scan result.
                statusText.postDelayed(BackgroundTask(scanning, cast, deviceListContainer, 0), 2000)

            }
            // Toggles mute on the receiver.
            2 -> {
                val muted = first as BooleanRef
                val cast = third as CastDiscoveryManager
                val volText = second as TextView
                val muteBtn = fourth as TextView

                // Muting sends 0. Unmuting parses the percent label, so "65%" gives 0.65, and
                // unparsable text falls back to 80, giving 0.8.
                muted.element = !muted.element
                val fraction = if (muted.element) {
                    0f
                } else {
                    val pct = volText.text.toString().removeSuffix("%").toFloatOrNull() ?: 80f
                    pct / 100f
                }
                cast.setVolume(fraction)
                // The button glyph follows the new mute state.
                muteBtn.text = if (muted.element) "\uD83D\uDD07" else "\uD83D\uDD0A"

            }
            // Probes a typed host.
            3 -> {
                val et = first as EditText
                val statusText = second as TextView
                val activity = third as HostActivity
                val discovery = fourth as DiscoveryManager

                // Blank or null input is ignored, unlike kind 0, which only rejects empty text.
                val host = et.text?.toString()?.trim().orEmpty()
                if (host.isBlank()) return

                statusText.text = "..."
                statusText.isEnabled = false
                // The probe runs in the activity's lifecycleScope, so it is cancelled when the
                // activity is destroyed.
                activity.lifecycleScope.launch { probeTaskCoroutine(discovery, host, statusText, activity) }

            }
            // Applies catalog filter choices.
            4 -> {
                val showAll = first as BooleanRef
                val items = second as ArrayList<CatalogItem>
                val dialog = third as Dialog
                val onApply = fourth as (List<String>, Set<String>, Boolean) -> Unit

                // With showAll set, visibleKeys is empty; otherwise it lists every item key in
                // list order. For items a (visible) and b (hidden) with showAll false, this gives
                // [a, b] and the hidden set {b}. The dialog closes before the callback runs.
                val visibleKeys = if (!showAll.element) {
                    items.map { it.key }
                } else emptyList()
                val hiddenKeys = items.filter { !it.visible }.map { it.key }.toSet()
                dialog.dismiss()
                onApply(visibleKeys, hiddenKeys, showAll.element)

            }
            // Opens the live profile switcher.
            5 -> {
                val activity = first as TvHomeActivity
                val profileSwitcherLayout = second as LinearLayout
                val premiumContainer = third as List<Int>
                val pm = fourth as LinkedHashMap<LinearLayout, Object>

                // Without a valid entitlement, an upsell is shown and the switcher never opens.
                if (!EntitlementManager(activity).isEntitlementValid()) {
                    DialogHelper.showPremiumUpsell(activity, "Multiple Profiles")
                    return
                }
                AppHelpers.showProfileSwitcher(
                    activity, "live",
                    SettingsActionHandler(activity, profileSwitcherLayout, premiumContainer, pm, 2),
                    { HomeActionCallback(activity, 2)() }
                )

            }
            // Toggles a checkbox row.
            6 -> {
                val checked = first as BooleanRef
                val toggle = second as TextView
                val onChanged = third as (Boolean) -> Unit
                val onDismiss = fourth as () -> Unit

                // Flips the value, redraws the glyph, reports the new value, then dismisses, in
                // that order.
                checked.element = !checked.element
                toggle.text = if (checked.element) "\u2611" else "\u2610"
                onChanged(checked.element)
                onDismiss()

            }
            7 -> {
                val onChanged = first as (Int) -> Unit
                val summary = second as TextView
                val option = third as () -> CharSequence
                val onDismiss = fourth as () -> Unit

                // Always reports option 1, then refreshes the summary from the supplier and
                // dismisses.
                onChanged(1)
                summary.text = option()
                onDismiss()

            }
            8 -> {
                val job = first as ObjectRef<kotlinx.coroutines.Job?>
                val credsDialog = second as Dialog
                val config = third as MediaServerConfig?
                val activity = fourth as ServerManagerActivity

                // Cancels any running job and closes the current dialog before reopening the
                // Jellyfin credentials dialog with the existing config or null.
                job.element?.cancel()
                credsDialog.dismiss()
                if (config != null) {
                    activity.showCredentialsDialog(ServerType.JELLYFIN, config)
                } else {
                    activity.showCredentialsDialog(ServerType.JELLYFIN, null)
                }

            }
            // Opens a watch option.
            9 -> {
                val activity = first as SportsHubActivity
                val option = second as SportsWatchOption
                val ordered = third as List<SportsWatchOption>
                val orderedPossible = fourth as List<SportsWatchOption>
                // The full list keeps the ordered options first, so [A, B] plus [C] gives [A, B,
                // C].
                activity.openWatchOption(option, ordered + orderedPossible)

            }
            11 -> {
                val activity = first as SportsHubActivity
                val labels = second as TextView
                val entity = third as SportsEvent
                val buttons = fourth as LinearLayout

                // The ActionLambda of kind 22 carries the activity, event and views to the
                // permission request.
                activity.requestNotificationPermission(ActionLambda(activity, entity, labels, buttons, 22))

            }
            12 -> {
                val allTeams = first as ObjectRef<List<SportsTeam>>
                val standing = second as SportsStanding
                val league = third as SportsLeague
                val activity = fourth as SportsHubActivity

                // Matches the standing's team to a known team by conservativeTeamKey under the
                // league's sport. When none matches, it builds a team from the standing name with
                // the league's sport and id.
                val team = allTeams.element.firstOrNull {
                    SportsText.conservativeTeamKey(it.name, league.sport) ==
                        SportsText.conservativeTeamKey(standing.team, league.sport)
                } ?: SportsTeam(
                    standing.team,
                    standing.team,
                    sport = league.sport,
                    leagueId = league.id,
                )
                activity.openTeam(team)

            }
            13 -> {
                val activity = first as SeriesBrowseActivity
                val profileLabel = second as TextView
                val premiumContainer = third as List<Int>
                val pm = fourth as LinkedHashMap<Int, app.server.ui.ServerRailCellStyle>

                // Same entitlement gate as kind 5, for the series switcher.
                if (!EntitlementManager(activity).isEntitlementValid()) {
                    DialogHelper.showPremiumUpsell(activity, "Multiple Profiles")
                    return
                }
                AppHelpers.showProfileSwitcher(
                    activity, "series",
                    SettingsActionHandler(premiumContainer, activity, profileLabel, pm, 14),
                    BrowseFocusAction(premiumContainer, activity, profileLabel, pm)
                )

            }
            else -> {
                // Switches the VOD search playlist filter when a pill is tapped.
                val activity = first as VodSearchActivity
                val playlist = second as Long?
                val containerLayout = third as LinearLayout
                val pill = fourth as Button

                // Tapping the already active playlist, null included, does nothing.
                if (activity.playlistId == playlist) return
                activity.playlistId = playlist
                // Only the tapped pill ends up selected and activated; every other child is
                // cleared.
                for (idx in 0 until containerLayout.childCount) {
                    containerLayout.getChildAt(idx).isSelected =
                        containerLayout.getChildAt(idx) === pill
                    containerLayout.getChildAt(idx).isActivated =
                        containerLayout.getChildAt(idx).isSelected
                }
                activity.hideKeyboard()
                // Cancels the pending search, empties the rows, scrolls to the top and releases
                // the discover section before searching again with the current text.
                activity.job?.cancel(null)
                activity.homeAdapter.setRows(emptyList())
                (activity.recycler.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, 0)
                activity.discoverSection?.release()
                activity.discoverSection = null
                activity.discoverContainer.removeAllViews()
                activity.scheduleSearch(activity.searchInput.text?.toString() ?: "", true)

            }
        }
    }
}
