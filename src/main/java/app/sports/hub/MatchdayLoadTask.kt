/*
 * Acts as the collector for emitted fixture lists: each list is handed to a MatchdayRenderTask
 * that runs on the main thread with the panel's sections, labels, cache, flags and holders. The
 * Ref flags and holders are the same objects for every emission, so whatever one render leaves in
 * them is what the next render sees.
 */
package app.sports.hub

import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import kotlin.jvm.internal.Ref

/** Receives each emitted list and renders it on the main thread through [MatchdayRenderTask]. */
class MatchdayLoadTask(
    private val firstSection: LinearLayout,
    private val secondSection: LinearLayout,
    private val thirdSection: LinearLayout,
    private val fourthSection: LinearLayout,
    private val firstLabel: TextView,
    private val secondLabel: TextView,
    private val thirdLabel: TextView,
    private val panel: EventPanel,
    private val title: String,
    private val cache: LinkedHashMap<Any?, Any?>,
    private val firstFlag: Ref.BooleanRef,
    private val secondFlag: Ref.BooleanRef,
    private val firstHolder: Ref.ObjectRef<Any?>,
    private val secondHolder: Ref.ObjectRef<Any?>,
    private val thirdHolder: Ref.ObjectRef<Any?>,
    private val fourthHolder: Ref.ObjectRef<Any?>,
    private val fifthHolder: Ref.ObjectRef<Any?>,
    private val sixthHolder: Ref.ObjectRef<Any?>,
    private val event: SportsEvent,
    private val activity: SportsHubActivity,
    private val replays: Boolean,
) : suspend (List<Any?>) -> Unit {

    override suspend fun invoke(list: List<Any?>) {
        // withContext suspends until the render finishes, so lists are rendered one at a time in
        // emission order. The argument order follows MatchdayRenderTask's parameters, not this
        // class's constructor.
        withContext(
            Dispatchers.Main,
            MatchdayRenderTask(
                panel, activity, title, firstHolder, list, firstSection, firstFlag, replays, firstLabel,
                secondFlag, event, secondSection, cache, thirdSection, secondLabel, thirdLabel, fourthSection,
                secondHolder, thirdHolder, fourthHolder, fifthHolder, sixthHolder,
            ),
        )
    }
}
