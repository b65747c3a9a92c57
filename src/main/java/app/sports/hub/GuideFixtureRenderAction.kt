/*
 * Packages one call to SportsHubActivity.renderGuideRows as a no-argument function. The activity,
 * layout, result reference, fixture, sport name and triple are captured when the object is built,
 * so the rows can be rendered later.
 */
package app.sports.hub

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.sports.SportsGuideDiscovery
import tv.mitalin.iptv.ui.sports.SportsHubActivity

internal class GuideFixtureRenderAction(
    private val activity: SportsHubActivity,
    private val layout: LinearLayout,
    private val resultRef: Ref.ObjectRef<*>,
    private val fixture: SportsGuideDiscovery.Fixture,
    private val sportName: String,
    private val triple: Triple<*, *, *>,
) : Function0<Unit> {
    override fun invoke() {
        // The captured values are passed through unchanged, in the order they were stored.
        SportsHubActivity.renderGuideRows(
            activity,
            layout,
            resultRef,
            fixture,
            sportName,
            triple,
        )
    }
}
