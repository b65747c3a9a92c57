package app.sports.hub

import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.p_2
import kotlin.jvm.internal.s_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.mitalin.iptv.data.sports.SportsLeague
import tv.mitalin.iptv.ui.sports.SportsHubActivity

// Starts the fixtures, standings and teams loaders side by side.
internal fun CoroutineScope.PanelLoader(
        ref1: s_2,
        ref2: p_2,
        shimmer: EventDialog,
        ref4: s_2,
        activity: SportsHubActivity,
        league: SportsLeague,
        layout: LinearLayout,
        ref8: s_2,
        ref9: p_2,
        ref10: s_2,
        ref11: p_2,
        summaryCard: TextView,
        flowLayout: TextView,
        contentBox: TextView
    ) {
        // PanelLoader returns right after launching. The three loaders run concurrently as
        // children of the receiver scope.
        launch {
            FixturesLoadContinuation(layout, summaryCard, flowLayout, contentBox, shimmer, ref2, ref9, ref11, ref1, ref4, ref8, ref10, league, activity)
        }

        launch {
            // The s_2 and p_2 references go to each loader in a different order, so keep every
            // call matching its own parameter list.
            LoadStandingsCoroutine(layout, summaryCard, flowLayout, contentBox, shimmer, ref9, ref2, ref11, ref8, ref4, ref1, ref10, league, activity)
        }

        launch {
            LoadTeamsCoroutine(layout, summaryCard, flowLayout, contentBox, shimmer, ref11, ref2, ref9, ref1, ref10, ref4, ref8, league, activity)
        }
    }
