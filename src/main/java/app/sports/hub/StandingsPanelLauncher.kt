package app.sports.hub

import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.p_2
import kotlin.jvm.internal.s_2
import kotlinx.coroutines.coroutineScope
import tv.mitalin.iptv.data.sports.SportsLeague
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * coroutineScope suspends until all three loaders finish. If one throws, the others are cancelled
 * and the exception is rethrown here.
 */
private suspend fun StandingsPanelLauncher(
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
    ) =
        coroutineScope { PanelLoader(ref1, ref2, shimmer, ref4, activity, league, layout, ref8, ref9, ref10, ref11, summaryCard, flowLayout, contentBox) }
