/*
 * Wraps PanelLoader in coroutineScope, so the suspending caller resumes only after all three
 * launched loaders complete. If one of them fails, the others are cancelled and the failure is
 * rethrown to the caller. Arguments are passed through unchanged and in the same order.
 */
package app.sports.hub

import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.coroutineScope
import tv.mitalin.iptv.data.sports.SportsLeague
import tv.mitalin.iptv.ui.sports.SportsHubActivity

internal suspend fun StandingsPanelLauncher(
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
    ) =
        coroutineScope { PanelLoader(ref1, ref2, shimmer, ref4, activity, league, layout, ref8, ref9, ref10, ref11, summaryCard, flowLayout, contentBox) }
