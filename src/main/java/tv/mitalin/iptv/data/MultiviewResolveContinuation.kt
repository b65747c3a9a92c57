package tv.mitalin.iptv.data

import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.ui.multiview.MultiviewSourceId
import tv.mitalin.iptv.ui.multiview.MultiviewSources

/** Resolves the multiview source of the channel the recording service is on. */
internal fun recordingSourceResolver(sources: MultiviewSources): suspend CoroutineScope.() -> Any? = {
    sources.resolve(MultiviewSourceId(RecordingService.playlistId, RecordingService.streamId), false, true)
}
