/*
 * Derives a lookup key for each channel, and starts catch-up playback for a programme by passing
 * this resolver, the channel, the programme and the programme's end time to ArchiveUrlCoroutine.
 */
package tv.mitalin.iptv.data

import android.content.Context
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel

class ChannelKeyResolver(
    internal val context: Context,
    internal val unlockedCategories: () -> Set<String>
) {

    constructor(context: Context) : this(context, { emptySet() })

    /**
     * A non-blank tvgId is returned untrimmed. Otherwise archive channels (tvArchive == 1) get a
     * built key, such as "archive:3:42" for playlist 3 and stream 42, and all other channels get
     * null.
     */
    fun resolveChannelKey(channel: Channel): String? {
        val tvgId = channel.tvgId
        if (tvgId != null) {
            val it = tvgId.takeIf { !it.isBlank() }
            if (it != null) return it
        }
        return if (channel.tvArchive == 1) {
            val streamId = channel.streamId
            val playlistId = channel.playlistId
            "archive:$playlistId:$streamId"
        } else null
    }

    /** The catch-up (archive) playback of [programme] on [channel]. */
    suspend fun refreshProgramme(
        channel: Channel,
        programme: EpgTimelineProgramme
    ): CatchupPlayback = ArchiveUrlCoroutine(this, channel, programme, programme.endUnix)
}
