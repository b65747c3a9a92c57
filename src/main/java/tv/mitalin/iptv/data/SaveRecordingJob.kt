/*
 * Turns a programme into a stored SeriesRecording. If ChannelHelper already finds one for the
 * channel and title, that recording is returned unchanged. Otherwise a new record gets an id from
 * RecordingScheduler and is appended to the "series_recordings" JSON list in RecordingStore's
 * preferences. The caller receives the recording in both cases.
 */
package tv.mitalin.iptv.data

import android.content.Context
import tv.mitalin.iptv.data.db.EpgProgrammeEntity
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel

class SaveRecordingJob(
        private val context: Context,
        private val channel: Channel,
        private val programme: EpgTimelineProgramme,
        private val entity: EpgProgrammeEntity?
) {
    fun execute(): SeriesRecording? {
        val title = programme.title
        // The lookup is given only the channel and the title, not the programme's times, and it
        // runs before any new id is drawn.
        val existing = ChannelHelper.findExistingRecording(context, channel, title)

        if (existing != null) {
            return existing
        } else {
            // offsetSeconds is programme.startUnix minus entity.startUnix (e.g. 1800 - 1200 =
            // 600), or 0 without an entity. A stored "channel_names" entry overrides channel.name.
            val recording = SeriesRecording(
                id = RecordingScheduler.nextRecordingId(),
                playlistId = channel.playlistId,
                streamId = channel.streamId,
                guideChannelId = programme.channelTvgId,
                title = programme.title,
                offsetSeconds = entity?.let { programme.startUnix - it.startUnix } ?: 0L,
                channelName = context.getSharedPreferences("channel_names", Context.MODE_PRIVATE).getString(
                    ChannelNameStore.buildKey(channel.playlistId, channel.streamId), null
                ) ?: channel.name
            )

            val store = RecordingStore(context)
            val editor = store.prefs.edit()
            // The whole list is read, extended by one and written back, so the new recording ends
            // up last. apply() returns before the write reaches disk.
            val recordings = store.getSeriesRecordings() + recording
            editor.putString("series_recordings", store.gson.toJson(recordings)).apply()
            return recording
        }
    }
}
