/*
 * Builds a suspend block that imports fetched Stalker portal guide entries into the database. It
 * first checks the stored plan's content revision against the given plan and stops if they differ.
 * It then goes through each channel in list order, reconciling its programmes and recording the
 * portal guide as that channel's source. It adds to the shared imported and processed counters as
 * it goes.
 */
package tv.mitalin.iptv.data

import android.content.Context
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.db.EpgChannelSourceEntity
import tv.mitalin.iptv.data.db.EpgDao
import tv.mitalin.iptv.data.db.EpgProgrammeEntity
import tv.mitalin.iptv.data.db.PlaylistEntity

/**
 * Imports the fetched Stalker portal guide entries channel by channel, after
 * checking that the playlist's synced guide plan has not been replaced.
 */
internal fun portalGuideImport(
    context: Context,
    playlist: PlaylistEntity,
    plan: SyncedEpgPlan,
    channels: ArrayList<Pair<String, List<EpgProgrammeEntity>>>,
    onProgress: () -> Unit,
    totalImported: Ref.IntRef,
    dao: EpgDao,
    epgSourceId: Long,
    processedCount: Ref.IntRef,
): suspend () -> Unit = {
    val current = SyncedEpgStore.get(context).getPlan(playlist.id)
    if (current?.contentRevision() != plan.contentRevision()) {
        // The check runs once, before any channel is written, so a plan replaced while the loop is
        // running is not detected here.
        throw CancellationException("Guide plan changed during portal import")
    }
    for ((channelId, entries) in channels) {
        // Progress is reported before the channel's write, so it fires once per channel, including
        // the one about to be imported.
        onProgress()
        totalImported.element += dao.reconcileChannel(channelId, entries, epgSourceId)
        dao.setChannelSource(
            EpgChannelSourceEntity(channelId, "stalker_portal_guide"),
        )
        processedCount.element++
    }
}
