/*
 * Reads resume-playback rows whose key starts with addon_ and keeps only those whose content id is
 * a server id naming one of the given servers.
 */
package app.server.browse

import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.server.ServerIdCodec
import tv.mitalin.iptv.ui.server.ServersBrowseActivity

/**
 * Filters the resume-playback table down to the continue-watching entries belonging to the supplied servers.
 */
class ResumeItemsFilter(
    private val activity: ServersBrowseActivity,
    private val validServerIds: Set<String>,
) {

    suspend fun filter(): List<ResumePlaybackEntity> {
            val dao = AppDatabase.getInstance(activity).resumeDao()
            val recent = dao.getAllByPrefix("addon_")
            return recent.filter { entity ->
                if (ServerIdCodec.isServerId(entity.contentId)) {
                    // A failed decode yields a null serverId, which never matches, so an id is
                    // kept if either its item form or its episode form names a valid server.
                    val shouldInclude = ServerIdCodec.decodeItemId(entity.contentId)?.serverId in validServerIds ||
                        ServerIdCodec.decodeEpisodeId(entity.contentId)?.serverId in validServerIds
                    shouldInclude
                } else false
            }
    }
}
