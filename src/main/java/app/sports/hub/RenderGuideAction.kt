/*
 * Deferred call that hands its stored values to FixtureGuideLoader.renderFixtureDiscoveryPanel.
 */
package app.sports.hub

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref.ObjectRef
import tv.mitalin.iptv.data.sports.SportsGuideDiscovery
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class RenderGuideAction(
    val resultRef: ObjectRef<Any?>,
    val layout: LinearLayout,
    val activity: SportsHubActivity,
    val result: SportsGuideDiscovery.Result,
    val guide: Triple<*, *, *>,
) : () -> Unit {
    override fun invoke() {
        // These generic casts are unchecked, so wrong element types surface only later, when the
        // ref or triple contents are read.
        @Suppress("UNCHECKED_CAST")
        FixtureGuideLoader
            .renderFixtureDiscoveryPanel(resultRef as ObjectRef<Runnable?>, layout, activity, result, guide as Triple<String, Set<String>, String>)

    }
}
