/*
 * Packs several unrelated callbacks into one class. The primary constructor stores eight untyped
 * values plus a kind code, and invoke casts them back according to that code. The secondary
 * constructors fix kind 2 for a settings callback and kind 3 for a sports close handler, placing
 * their arguments in the slots invoke reads. Kinds 0 and 1 come only through the primary
 * constructor. A wrong kind or slot order fails as a ClassCastException when invoke runs, not at
 * construction.
 */
package app.settings

import android.widget.CheckBox
import android.widget.EditText
import app.home.channels.ActivityRef
import app.sports.hub.LoadSportsDataCoroutine
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * Callback whose behaviour is chosen by [kind]; what the other arguments hold
 * depends on it.
 */
class PendingAction(
    private val target: Any?,
    private val source: Any?,
    private val arg3: Any?,
    private val arg4: Any?,
    private val arg5: Any?,
    private val arg6: Any?,
    private val arg7: Any?,
    private val arg8: Any?,
    private val kind: Int
) : () -> Unit {

    /**
     * Slots are filled as target=closed, source=activity, arg3/arg4=initial teams/leagues,
     * arg5/arg6=the two job refs, arg7=forceRefresh and arg8=initial sports. The else branch of
     * invoke reads them in exactly this order.
     */
    constructor(
        closed: Ref.BooleanRef,
        firstJob: Ref.ObjectRef<*>,
        secondJob: Ref.ObjectRef<*>,
        activity: SportsHubActivity,
        initialTeams: Set<*>,
        initialLeagues: Set<*>,
        forceRefresh: Ref.BooleanRef,
        initialSports: Set<*>
    ) : this(closed, activity, initialTeams, initialLeagues, firstJob, secondJob, forceRefresh, initialSports, 3)

    /**
     * Arguments keep their given order, so target is the activity, source is onDone and arg8 is
     * onResult.
     */
    constructor(
        activity: SettingsHubActivity,
        onDone: () -> Unit,
        playlist: PlaylistEntity,
        text: String,
        tab: SettingsTab,
        detail: String,
        extra: String,
        onResult: (Any?) -> Unit
    ) : this(activity, onDone, playlist, text, tab, detail, extra, onResult, 2)

    override fun invoke() {
        when (kind) {
            2 -> {
                val activity = target as SettingsHubActivity
                activity.onSettingsChanged()
                (source as () -> Unit).invoke()
                tv.mitalin.iptv.data.AccountSyncManager.saveAccountChange(activity.applicationContext)

                // onDone is passed on again as a callback, and onResult is cast to a String
                // callback here, so it must accept a String.
                SettingsHubActivity.showRestoreChoices(activity, arg3 as PlaylistEntity, arg4 as String, emptyList(), arg5 as SettingsTab, arg6 as String, arg7 as String, source as () -> Unit, arg8 as (String) -> Unit)
            }
            // Reads the form, then hides the keyboard before switching to the source chooser.
            // source and arg6 must be non-null EditTexts; the other fields may be null.
            1 -> {
                (target as PlaylistSetupDialog).readForm(
                        source as EditText,
                        arg3 as EditText?,
                        arg4 as EditText?,
                        arg5 as EditText?,
                        arg6 as EditText,
                        arg7 as CheckBox?,
                        arg8 as CheckBox?
                    )
                (target as PlaylistSetupDialog).hideKeyboard(); (target as PlaylistSetupDialog).showSourceChooser()
            }
            // The guide offset is reset to 0 both in the shared IntRef and in the store before the
            // views are updated.
            0 -> {
                (target as Ref.IntRef).element = 0
                (source as GroupSettingsStore).saveSettings((arg3 as GroupRef).playlistId, arg3.groupId, source.getSettings(arg3.groupId, arg3.playlistId).copy(epgOffsetMinutes = 0))
                (arg4 as ActivityRef).reset()
                GroupSettingsSheet.updateOffsetViews(arg5 as Ref.ObjectRef<Any?>, target, arg6 as Ref.ObjectRef<Any?>, arg7 as Ref.ObjectRef<Any?>, arg8 as Ref.ObjectRef<Any?>)
            }
            else -> {
                (target as Ref.BooleanRef).element = true
                ((arg5 as Ref.ObjectRef<*>).element as Job?)?.cancel()
                ((arg6 as Ref.ObjectRef<*>).element as Job?)?.cancel()
                val activity = source as SportsHubActivity
                val currentTeams = activity.followStore().followedTeamIds()
                val currentLeagues = activity.followStore().followedLeagueIds()
                val currentSports = activity.followStore().savedSports()
                val initialTeams = arg3 as Set<String>
                val initialLeagues = arg4 as Set<String>
                val initialSports = arg8 as Set<String>
                // Preferences count as changed when forceRefresh was set or any followed set
                // differs from the snapshot given when the handler was built.
                val prefsChanged = (arg7 as Ref.BooleanRef).element ||
                    currentTeams != initialTeams || currentLeagues != initialLeagues || currentSports != initialSports
                // Only additions drive fetching: with initial teams {a, b} and current {b, c},
                // addedTeams is {c}. Removing a team alone re-renders but fetches nothing.
                val addedTeams = currentTeams - initialTeams
                val addedLeagues = currentLeagues - initialLeagues
                if (activity.currentTab == "My Teams") {
                    if (prefsChanged) {
                        activity.renderMyTeams(); activity.updateHeader(activity.currentTab)
                        if (addedTeams.isNotEmpty() || addedLeagues.isNotEmpty()) {
                            // While a load is running or events already exist, only the additions
                            // are fetched; otherwise the whole feed is loaded.
                            if (activity.isBusy || activity.events.isNotEmpty()) {
                                // Only newly followed teams that have no loaded fixtures yet are fetched.
                                val namedOnly = addedTeams.filter { it !in activity.fixtureRows }
                                if (namedOnly.isNotEmpty() || addedLeagues.isNotEmpty()) {
                                    // The previous incremental job is cancelled so that two
                                    // partial loads do not run at once.
                                    activity.bottomJob?.cancel()
                                    activity.bottomJob = activity.lifecycleScope.launch { LoadSportsDataCoroutine(ArrayList(namedOnly), addedLeagues, activity).run() }
                                }
                            } else {
                                activity.loadFeed(false)
                            }
                        }
                    }
                } else if (prefsChanged) {
                    // Team-only changes keep the feed cache; sport or league changes clear it
                    // before the list is refreshed.
                    if (currentSports != initialSports || currentLeagues != initialLeagues) activity.resetFeedCache()
                    activity.refreshList()
                }
            }
        }
    }
}
