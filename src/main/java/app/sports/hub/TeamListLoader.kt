/*
 * A suspend function object that reads the ref when invoked, casts its element to a SportsEvent
 * list and returns mergeAndFlagScores of it; an element that is not a List throws
 * ClassCastException.
 */
package app.sports.hub

import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class TeamListLoader(
    private val activity: SportsHubActivity,
    private val resultRef: Ref.ObjectRef<*>,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val raw = resultRef.element as List<tv.mitalin.iptv.data.sports.SportsEvent>
        return activity.mergeAndFlagScores(raw)
    }
}
