/*
 * Runs the event's update collection only while the activity is at least started, cancelling it
 * when the activity drops below that state and starting it again when the activity returns.
 */
package app.sports.hub

import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.ui.sports.SportsHubActivity

suspend fun SportsHubActivity.SportsEventDetailsLoader(
  event: SportsEvent,
  state: KeyFilterDialog,
  sportKey: String,
  titleView: TextView,
  contentLayout: LinearLayout,
  awayRef: Ref.ObjectRef<Any?>, homeRef: kotlin.jvm.internal.Ref.BooleanRef, isLive: Boolean, timeView: TextView, statusRef: kotlin.jvm.internal.Ref.BooleanRef, scoreLayout: LinearLayout, viewCache: LinkedHashMap<Any?, Any?>, detailsLayout: LinearLayout, statusView: TextView, eventsLayout: LinearLayout, ref1: Ref.ObjectRef<Any?>, ref2: Ref.ObjectRef<Any?>, ref3: Ref.ObjectRef<Any?>, ref4: Ref.ObjectRef<Any?>, ref5: Ref.ObjectRef<Any?>
) {
  // repeatOnLifecycle suspends until the lifecycle is destroyed, so the caller stays suspended.
  // Each restart builds a new collector, but the same refs, cache and views are handed to every
  // one.
  repeatOnLifecycle(Lifecycle.State.STARTED) { SportsEventUpdateCollector(this@SportsEventDetailsLoader, event, state, sportKey, titleView, contentLayout, awayRef, homeRef, isLive, timeView, statusRef, scoreLayout, viewCache, detailsLayout, statusView, eventsLayout, ref1, ref2, ref3, ref4, ref5).collectUpdates() }

}
