/*
 * Subscribes to the activity's watch service update stream and hands each emitted value to a
 * SportsEventCollector built from this object's event, dialog, key, views and Ref holders. The Ref
 * holders are shared mutable cells, so writes the collector makes through them are visible to any
 * other code holding the same references.
 */
package app.sports.hub

import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * Holds the state captured for one event's update subscription; every constructor value is passed
 * unchanged to the collector, in a different order from the one declared here.
 */
class SportsEventUpdateCollector(
    val activity: SportsHubActivity,
    val event: SportsEvent,
    val holder: KeyFilterDialog,
    val key: String,
    val headerView: TextView,
    val rootLayout: LinearLayout,
    val flagRef: ObjectRef<Any?>,
    val countRef: BooleanRef,
    val isLive: Boolean,
    val statusView: TextView,
    val timeRef: BooleanRef,
    val contentLayout: LinearLayout,
    val cache: LinkedHashMap<Any?, Any?>,
    val detailLayout: LinearLayout,
    val scoreView: TextView,
    val bodyLayout: LinearLayout,
    val firstRef: ObjectRef<Any?>,
    val secondRef: ObjectRef<Any?>,
    val thirdRef: ObjectRef<Any?>,
    val fourthRef: ObjectRef<Any?>,
    val fifthRef: ObjectRef<Any?>,
) {
    /**
     * Must run in a coroutine; it stays suspended for as long as collect runs, so cancelling the
     * calling coroutine is what stops the updates.
     */
    suspend fun collectUpdates() {
        activity.watchService.updates.collect(
            SportsEventCollector(

                event,
                holder,
                activity,
                key,
                headerView,
                rootLayout,
                flagRef,
                countRef,
                isLive,
                statusView,
                timeRef,
                contentLayout,
                cache,
                detailLayout,
                scoreView,
                bodyLayout,
                firstRef,
                secondRef,
                thirdRef,
                fourthRef,
                fifthRef
            )
        )
    }
}
