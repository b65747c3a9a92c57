/*
 * Applies values from a flow to one target selected by kind: update banner state (0), organiser
 * sync text (1), settings footer text (2), sports event refreshes (3), or capture of the first
 * value into a ref (4). The file-level suppression allows the kotlinx internal AbortFlowException,
 * which kind 4 throws to end collection after storing one value.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.ui

import androidx.lifecycle.lifecycleScope
import app.settings.SettingsTab
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.AbortFlowException
import kotlinx.coroutines.launch
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsWatchKind
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import tv.mitalin.iptv.util.BannerState

/** Flow collector whose handling of emitted values on [target] is chosen by [kind]. */
class SyncStatusCollector(private val kind: Int, private val target: Any) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> { val u = target as UpdateBanner; val state = value as BannerState
        u.info = state
        u.bindUpdateInfo(state); Unit }
            1 -> { val a = target as ChannelOrganiserActivity; val v = value as String
        a.syncStatus.text = v; Unit }
            2 -> { val a = target as SettingsHubActivity; val v = value as String
        if (!a.isFinishing && !a.isDestroyed && a.currentPage == SettingsTab.ACCOUNT) {
            val existing = a.prefsManager.getLastAccountSyncStatus()
            // An existing Syncing status always wins. Otherwise a new non-Syncing value loses to
            // any non-blank stored status: stored "Last sync ok" with "Done" keeps the stored
            // text, while "Syncing" replaces it.
            a.footerLabel?.text =
                if (existing.startsWith("Syncing", ignoreCase = true) ||
                    !v.startsWith("Syncing", ignoreCase = true) && !existing.isBlank()) existing else v
        }; Unit }
            3 -> { val a = target as SportsHubActivity; val event = value as SportsEvent
        if (a.liveUpdatesActive == true) {
            // Outside the replays view the event is redrawn in place; in replays the list is
            // rebuilt instead.
            if (!a.localReplaysOnly && a.selectedCategory != "Replays") {
                a.notifyEventChanged(event)
                if (a.followedMatchesListEligible() && !a.focusMode) {
                    if (a.events.any { it.key == event.key }) {
                        val day = a.dayLabelFor(event)
                        val options = a.buildWatchOptions(event, day)
                        val alreadyChannelResolved = a.channelResolvedEvents.containsKey(event.key)
                        // Channels reload only for an event already resolved or one with a fresh,
                        // non-possible-broadcaster option. The previous load job is cancelled
                        // first, so only one load runs.
                        if (alreadyChannelResolved || options.any { !it.lastKnown && it.kind != SportsWatchKind.POSSIBLE_BROADCASTER }) {
                            a.loadChannelsJob?.cancel()
                            a.loadChannelsJob = a.lifecycleScope.launch { a.loadChannels() }
                        }
                    }
                }
            } else a.refreshList()
        }; Unit }
            4 -> { (target as Ref.ObjectRef<Any?>).element = value; throw AbortFlowException(this) }
        }
    }
}
