/*
 * Turns clicks and focus changes on fullscreen guide cells into actions on the overlay. The click
 * handler chooses between catch-up and live playback from the cell's start and end seconds. The
 * focus handler records the focused channel, hides the rail on TV devices, and uses
 * overlay.progressLoadJob and overlay.pendingKey so that at most one catch-up progress load runs,
 * for the channel last focused.
 */
package app.epg2

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.widget.Toast
import app.ui.DialogHelper
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.RecordingStore
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.epg.FullscreenGuideOverlay
import tv.mitalin.iptv.util.PlaybackState

/**
 * Handles clicks on guide cells of [FullscreenGuideOverlay]: past programmes open catch-up,
 * anything else selects the channel.
 */
internal class GuideItemActionHandler(private val overlay: FullscreenGuideOverlay) :
    (Channel, EpgTimelineProgramme?, Long, Long) -> Unit {

    override fun invoke(ch: Channel, prog: EpgTimelineProgramme?, s: Long, e: Long) {
        val now = System.currentTimeMillis() / 1000L
        // A cell counts as past when it has a positive start, a positive length and ends at or
        // before now. For example, s=1000, e=1600 and now=2000 is past.
        if (s > 0 && e > s && e <= now) {
            val prg = prog
            // The archive reach is tvArchiveDuration days clamped to 1..30. A duration of 0 allows
            // one day, and 45 allows 30, so s must be at least now - 30*86400.
            if (prg != null && overlay.canCatchUp(ch) && overlay.onArchiveSelected != null &&
                ch.tvArchive == 1 && e > s && s < now &&
                s >= now - ch.tvArchiveDuration.coerceIn(1, 30) * 86_400L
            ) {
                if (!EntitlementManager(overlay.context).isEntitlementValid()) {
                    DialogHelper.showPremiumUpsell(overlay.context, "Catch-up")
                    return
                }
                // The programme is passed with the cell's own s and e as its start and end.
                overlay.onArchiveSelected?.invoke(ch, prg.copy(startUnix = s, endUnix = e))
                return
            }
            // Every past cell that fails the checks, including one with no programme, only shows
            // this message and plays nothing.
            Toast.makeText(overlay.context, R.string.epg_no_programme_for_archive, Toast.LENGTH_SHORT).show()
            return
        }
        // Playback state is set before onChannelSelected runs. pendingTracks is replaced only when
        // the adapter has rows; otherwise it keeps its previous value.
        PlaybackState.currentUserAgent = overlay.selectedCategory?.categoryId
        PlaybackState.currentReferer = overlay.selectedCategory?.categoryName?.trim()
        overlay.epgRowAdapter.rows.takeIf { it.isNotEmpty() }?.let { rowsList ->
            PlaybackState.pendingTracks = rowsList.map { it.channel }
        }
        overlay.onChannelSelected?.invoke(ch)
    }
}

internal class GuideItemFocusHandler(private val overlay: FullscreenGuideOverlay) :
    (Channel, EpgTimelineProgramme?, Long, Long) -> Unit {

    override fun invoke(ch: Channel, prog: EpgTimelineProgramme?, s: Long, e: Long) {
        overlay.focusedChannel = ch
        val ui = overlay.context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // Any one of the three checks is enough to treat the device as a TV.
        if (ui?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            overlay.context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            overlay.context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        ) {
            overlay.setRailVisibleFromFocus(false)
        }
        val channelKey = ch.playlistId to ch.streamId
        // When catch-up is already active, focus leaves the running job and pendingKey untouched.
        if (overlay.catchupHours > 0 && !overlay.catchupActive) {
            val cat = overlay.selectedCategory
            if (cat != null) {
                if (overlay.canCatchUp(ch)) {
                    // Catch-up progress is only loaded for these playlist types.
                    val progressTypes = listOf(0, 3)
                    val playlist = overlay.viewModel.playlists.firstOrNull { it.id == ch.playlistId }
                    // A playlist that is not found has a null type, which is not in the list, so
                    // its load is cancelled as for other types.
                    if (playlist?.type !in progressTypes) {
                        overlay.progressLoadJob?.cancel()
                        overlay.pendingKey = null
                        return
                    }
                    // A channel already pending starts no new load. If a different channel's load
                    // is pending, that load is cancelled first.
                    if (channelKey in overlay.pendingChannelIds) {
                        if (overlay.pendingKey != channelKey) {
                            overlay.progressLoadJob?.cancel()
                            overlay.pendingKey = null
                        }
                        return
                    }
                    val row = overlay.epgRowAdapter.rows.firstOrNull {
                        it.channel.playlistId == ch.playlistId && it.channel.streamId == ch.streamId
                    } ?: return
                    val nowU = System.currentTimeMillis() / 1000L
                    // A row that already holds a programme segment that has ended needs no
                    // progress load.
                    if (row.segments.isNotEmpty() && row.segments.any { it.programme != null && it.endUnix <= nowU && it.startUnix < nowU }) {
                        overlay.progressLoadJob?.cancel()
                        overlay.pendingKey = null
                        return
                    }
                    val capCat = cat.categoryId
                    val sCap = overlay.rangeStartMs
                    val eCap = overlay.rangeEndMs
                    // The offset in minutes is turned into seconds, so 90 minutes gives 5400.
                    val epgOffsetSecCap = GroupSettingsStore(overlay.context).getSettings(
                        ch.categoryId,
                        ch.playlistId,
                    ).epgOffsetMinutes * 60L
                    overlay.pendingKey = channelKey
                    overlay.progressLoadJob?.cancel()
                    // Cancelling the previous job first keeps at most one progress load running.
                    // The refresh drops its result if the range or category moved meanwhile.
                    overlay.progressLoadJob = overlay.scope.launch {
                        EpgRowRefreshCoroutine(overlay, sCap, capCat, channelKey, ch, row, eCap, nowU, epgOffsetSecCap).invoke()
                        // pendingKey is cleared only if a later focus has not replaced it.
                        if (overlay.pendingKey == channelKey) {
                            overlay.pendingKey = null
                        }
                    }
                    return
                }
                // A channel that cannot catch up cancels any pending progress load.
                overlay.progressLoadJob?.cancel()
                overlay.pendingKey = null
            }
        } else if (overlay.catchupHours <= 0) {
            overlay.progressLoadJob?.cancel()
            overlay.pendingKey = null
        }
    }
}
