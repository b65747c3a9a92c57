/*
 * Launches three child coroutines in the receiver scope, one each for fixtures, standings and
 * teams. All three share the same Ref holders, shimmer dialog, layout and text views. The launches
 * return at once, so the caller does not wait here. The loaders can finish in any order and see
 * each other's writes through the shared references.
 */
package app.sports.hub

import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsLeague
import tv.mitalin.iptv.data.sports.SportsTeam

import tv.mitalin.iptv.ui.sports.SportsHubActivity

// Starts the fixtures, standings and teams loaders side by side.
internal fun CoroutineScope.PanelLoader(
        ref1: ObjectRef<Any?>,
        ref2: BooleanRef,
        shimmer: KeyFilterDialog,
        ref4: ObjectRef<Any?>,
        activity: SportsHubActivity,
        league: SportsLeague,
        layout: LinearLayout,
        ref8: ObjectRef<Any?>,
        ref9: BooleanRef,
        ref10: ObjectRef<Any?>,
        ref11: BooleanRef,
        summaryCard: TextView,
        flowLayout: TextView,
        contentBox: TextView
    ) {
        launch {
            // The unchecked casts assume ref1 holds a list of events, ref4 a string, ref8 an event
            // and ref10 a team. A wrong generic type is not caught by the cast itself and only
            // fails where the value is used.
            @Suppress("UNCHECKED_CAST")
            FixturesLoadContinuation(ref1 as ObjectRef<List<SportsEvent>>, ref2, shimmer, ref4 as ObjectRef<String>, activity, league, layout, ref8 as ObjectRef<SportsEvent?>, ref9, ref10 as ObjectRef<SportsTeam?>, ref11, summaryCard, flowLayout, contentBox).invoke(this)
        }

        launch {
            // The references go to each loader in a different order, so keep every
            // call matching its own parameter list.
            loadStandings(layout, summaryCard, flowLayout, contentBox, shimmer, ref9, ref2, ref11, ref8, ref4, ref1, ref10, league, activity)
        }

        launch {
            loadTeams(layout, summaryCard, flowLayout, contentBox, shimmer, ref11, ref2, ref9, ref1, ref10, ref4, ref8, league, activity)
        }
    }
