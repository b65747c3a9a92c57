/*
 * Runs the row builder held in the shared reference on the prepared channels and programme map,
 * but only while the load token captured at creation is still the activity's active one.
 */
package app.home.channels

import kotlin.jvm.internal.Ref
import java.util.concurrent.ConcurrentHashMap
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity

class BuildRowsCoroutine(
    private val expectedToken: Int,
    private val activity: TvHomeActivity,
    private val buildRowsFn: Ref.ObjectRef<(List<Channel>, ConcurrentHashMap<String, List<tv.mitalin.iptv.data.db.EpgTimelineProgramme>>) -> Any?>,
    private val prepared: PreparedCategory,
    private val rowsById: ConcurrentHashMap<String, List<tv.mitalin.iptv.data.db.EpgTimelineProgramme>>,
) {
    suspend operator fun invoke(): Any? {
        // A newer load has replaced this one, so null is returned and no rows are built.
        if (expectedToken != activity.activeLoadToken) return null
        return buildRowsFn.element.invoke(prepared.channels, rowsById)
    }
}
