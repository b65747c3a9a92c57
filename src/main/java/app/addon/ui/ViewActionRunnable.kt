package app.addon.ui

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.view.View
import android.widget.HorizontalScrollView
import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import app.sports.hub.RailViewHolder
import app.sports.hub.SportsRailView
import app.ui.AutoRotateController
import java.io.Serializable
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.ui.addon.AddonSettingsActivity
import tv.mitalin.iptv.ui.addon.TopAlignLinearLayoutManager
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import tv.mitalin.iptv.util.DisplayHelper

/**
 * Deferred actions selected by [kind]: focus and scroll steps run after layout,
 * queued listener events and activity-result deliveries.
 */
class ViewActionRunnable(
    val owner: Any?,
    val index: Int,
    val payload: Any?,
    val kind: Int,
) : Runnable {

    /**
     * Only the argument order differs from the primary constructor.
     */
    constructor(index: Int, activity: androidx.appcompat.app.AppCompatActivity, view: View?, kind: Int) : this(activity, index, view, kind)

    /**
     * Only the argument order differs from the primary constructor; payload comes before index
     * here.
     */
    constructor(owner: Any?, payload: Any?, index: Int, kind: Int) : this(owner, index, payload, kind)

    override fun run() {
        when (kind) {
                0 -> { // AddonSettingsActivity
                    val activity = owner as AddonSettingsActivity
                    // Acts only while index still equals focusRequestId, so a request posted
                    // earlier is dropped once the id has moved on.
                    if (index == activity.focusRequestId) {
                        activity.prepareFocus()
                        val dest = payload as View?
                        dest?.requestFocus()
                        dest?.let { AddonSettingsActivity.scrollToCenter(it, false) }
                    }
                }
                1 -> {
                    val controller = owner as AutoRotateController
                    @Suppress("UNCHECKED_CAST")
                    val store = controller.settingsStore as app.ResultCallback<Serializable?>
                    store.onResult(index, payload as Serializable?)
                }
                2 -> { // Media3
                    ListenerSet.a(owner as CopyOnWriteArraySet<*>, index, payload as ListenerSet.Event<*>)
                }
                3 -> { // Media3
                    DrmSessionEventListener.EventDispatcher.c(
                        owner as DrmSessionEventListener.EventDispatcher,
                        payload as DrmSessionEventListener,
                        index,
                    )
                }
                4 -> { // SettingsHubActivity
                    val activity = owner as SettingsHubActivity
                    // Same staleness rule: runs only if the page this was posted for is still
                    // current.
                    if (index == activity.currentPageIndex) {
                        if (DisplayHelper.isNotTelevision(activity)) {
                            // Off television, the cached scroll offset is restored; a missing or
                            // zero offset leaves the scroll where it is.
                            val scrollY = activity.cachedStatuses[activity.currentPage]
                            if (scrollY != null && scrollY > 0) {
                                activity.scrollView?.scrollTo(0, scrollY)
                            }
                        }
                        // On television, focus and centering replace the scroll restore.
                        val targetView = payload as View?
                        if (targetView != null && DisplayHelper.isTelevision(activity)) {
                            targetView.requestFocus()
                            SettingsHubActivity.scrollToCenter(targetView, false)
                        }
                    }
                }
                5 -> { // activity result delivered after launch
                    // An index with no key drops the result.
                    val registry: f.i_2 = owner as d.l_2
                    val resultValue = (payload as F.d_2).f as Serializable?
                    val key = registry.a[index] as String?
                    if (key != null) {
                        val callback = registry.e[key] as f.e_2?
                        if (callback?.a == null) {
                            registry.g.remove(key)
                            registry.f_3.put(key, resultValue)
                        } else if (registry.d.remove(key)) {
                            callback.a.a(resultValue)
                        }
                    }
                }
                6 -> {
                    val registry: f.i_2 = owner as d.l_2
                    val e = payload as IntentSender.SendIntentException
                    // The failed send is reported as a canceled result for this index, with the
                    // exception attached to an otherwise empty intent.
                    registry.a(
                        index, Activity.RESULT_CANCELED,
                        Intent()
                            .setAction(
                                "androidx.activity.result.contract.action.INTENT_SENDER_REQUEST",
                            )
                            .putExtra(
                                "androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION",
                                e,
                            ),
                    )
                }
                7 -> { // SportsHubActivity sport scroll
                    val view = owner as HorizontalScrollView
                    val targetFocusCard = payload as Ref.ObjectRef<*>
                    val scrollX = index
                    // The scroll runs before the focus request, so the card is already positioned
                    // when it takes focus.
                    view.scrollTo(scrollX, 0)
                    (targetFocusCard.element as View?)?.requestFocus()
                }
                8 -> { // SportsHubActivity list
                    val activity = owner as SportsHubActivity
                    // Skipped entirely while a dialog is shown.
                    if (activity.dialog == null) {
                        val adapter = activity.list.findViewHolderForAdapterPosition(index)
                        // Only a RailViewHolder result is handled; anything else, including null,
                        // is skipped.
                        if (adapter is RailViewHolder) {
                            val layoutManager = payload as TopAlignLinearLayoutManager?
                            layoutManager?.programmaticScrolling = true
                            try {
                                adapter.setScrollPosition(0)
                                adapter.alignSelectedItem()
                                activity.cricketMode = false
                                adapter.restoreScrollAsync(0)
                            } finally {
                                // Cleared in finally so the flag never stays set if a step throws,
                                // and posted so the clearing runs after work already queued on the
                                // list.
                                activity.list.post(
                                    ResetScrollRunnable(layoutManager, 2),
                                )
                            }
                        }
                    }
                }
                else -> {
                    val activity = owner as SportsRailView
                    val info = payload as SportsHubActivity
                    // A day with no cached entry falls back to index 0.
                    val idx = info.dayCache[index] ?: 0
                    activity.selectIndex(idx, false)
                }
            }
    }
}
