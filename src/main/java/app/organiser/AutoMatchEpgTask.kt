/*
 * Runs the automatic guide match for the organiser screen. It reads the playlist's user agent,
 * loads the registered EPG sources on the IO dispatcher, matches the given channels against them
 * on the Default dispatcher, and writes each match into draft.channelMoves. Every path, including
 * failure, ends with a toast and reloadWithScroll(activity, 3) so the list redraws from the draft.
 */
package app.organiser

import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.RegisteredEpgSource
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity

/** Matches EPG sources to the playlist's channels and stages the matches
 *  in `draft.channelMoves`.
 *
 *  Nothing is written until the user taps "Save changes". */
internal class AutoMatchEpgTask(
    private val activity: ChannelOrganiserActivity,
    private val draft: PlaylistOverrides,
    private val channels: List<Channel>,
    private val sources: List<RegisteredEpgSource>
) {
    suspend fun run() {
        try {
        val pm = PlaylistSettingsStore(activity)
        val userAgent = pm.getSettings(draft.snapshot.playlist.id).userAgent

        // The playlist's own user agent is handed to the collector, so sources are read with that
        // playlist's setting.
        val loaded = withContext(Dispatchers.IO) {
            EpgSourceCollector(sources, activity, userAgent).collect()
        }
        // An empty result stops here with nothing staged, so the draft stays exactly as it was.
        if (loaded.isEmpty()) {
            Toast.makeText(
                activity, "Could not read EPG sources. Refresh EPG in Settings first.", Toast.LENGTH_LONG
            ).show()
            ChannelOrganiserActivity.reloadWithScroll(activity, 3)
            return
        }

        // Channels of the synced EPG plan, keyed by stream id.
        val plan = draft.snapshot.epg
        // plan may be null, and orEmpty then gives an empty map, so only staged moves can supply a
        // current guide id. If two plan channels share a stream id, associateBy keeps the last
        // one.
        val existingByStreamId = plan?.channels.orEmpty().associateBy { it.streamId }

        val matched = withContext(Dispatchers.Default) {
            // A channel whose staged or saved guide id is found in a source keeps it.
            EpgAssignDialogs.matchChannelsToEpg(channels, draft::getChannelName, loaded) { channel ->
                draft.channelMoves[channel.streamId]?.tvgId ?: existingByStreamId[channel.streamId]?.tvgId
            }
        }
        // Each match overwrites any move already staged for that stream id. The third GuideChoice
        // argument is always 0 here.
        for ((streamId, candidate) in matched) {
            draft.channelMoves[streamId] = GuideChoice(
                candidate.entry.tvgId,
                candidate.source.id,
                0
            )
        }

        // The count compares matches with every channel passed in, for example "40 of 120".
        Toast.makeText(
            activity,
            "Auto-matched EPG for ${matched.size} of ${channels.size} channels. Tap 'Save changes' to apply.",
            Toast.LENGTH_LONG
        ).show()
        ChannelOrganiserActivity.reloadWithScroll(activity, 3)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            Toast.makeText(activity, "Auto-match failed: ${e.message}", Toast.LENGTH_LONG).show()
            ChannelOrganiserActivity.reloadWithScroll(activity, 3)
        }
    }
}
