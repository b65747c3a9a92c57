/*
 * Finds streams for an id by its form: server ids go to the server repository, ids starting with
 * "series:" go to series resolution, and all others go to the addon repository.
 */
package app.player

import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.addon.AddonStore
import tv.mitalin.iptv.server.ServerIdCodec
import tv.mitalin.iptv.server.ServerRepository
import tv.mitalin.iptv.ui.player.AddonPlayerActivity

suspend fun addonStreams(
    id: String,
    activity: AddonPlayerActivity,
    type: String,
    forceRefresh: Boolean,
): List<Any?> {
    val acestreams = when {
        // The branches are tested top-down, so a server id always takes the server path, whatever
        // prefix it has.
        ServerIdCodec.isServerId(id) -> {
            // A server returns its streams in batches; flatten them into one list.
            val serverStreams = ArrayList<Any?>()
            for (batch in ServerRepository(activity).streams(type, id)) {
                serverStreams.addAll(batch.streams)
            }
            serverStreams
        }
        id.startsWith("series:") -> {
            AddonPlayerActivity.resolveSeriesStream(activity, id)
        }
        else -> {
            // Only this branch uses forceRefresh.
            AddonRepository(AddonStore(activity)).streams(type, id, forceRefresh)
        }
    }
    return acestreams
}
