package tv.mitalin.iptv.data

import android.content.Context

/** Renames guide source ids inside the synced plans, after two ids turned out to be one feed. */
internal class SourceIdRemapper(private val context: Context) {

    /**
     * Rewrites every old id of [remap] (old -> new) in the feeds and channel bindings of the plans
     * of the playlists that select guide sources.
     */
    fun remapSourceIds(remap: Map<String, String>) {
        if (remap.isEmpty()) return
        val store = SyncedEpgStore.get(context)
        val playlistIds = EpgSourceRegistry.get(context).loadState().selections.keys.mapNotNull { it.toLongOrNull() }
        for (playlistId in playlistIds) {
            val plan = store.getPlan(playlistId) ?: continue
            if (plan.feeds.none { it.id in remap } && plan.channels.none { it.sourceId in remap }) continue
            store.savePlan(
                playlistId,
                plan.copy(
                    feeds = plan.feeds.map { feed -> remap[feed.id]?.let { feed.copy(id = it) } ?: feed }.distinctBy { it.id },
                    channels = plan.channels.map { channel ->
                        channel.sourceId?.let(remap::get)?.let { channel.copy(sourceId = it) } ?: channel
                    }
                )
            )
        }
    }
}
