/*
 * Turns a picker choice into a remote command through RemoteDialogs.sendKey. The chosen position
 * is looked up in status's matching track list, and the command carries that track's own index,
 * not the position.
 */
package app.remote

/** Track picker callback: [playerId] 0 selects audio, 1 subtitles (index 0 turns them off), otherwise video. */
class TrackSelectionLambda(
    val status: RemoteStatus,
    val onStatus: androidx.appcompat.app.AppCompatActivity,
    val stateFlow: DiscoveryManager,
    val playerId: Int,
) : (Int) -> Unit {

    override fun invoke(selectedId: Int) {
        when (playerId) {
            0 -> {
                val track = status.audioTracks[selectedId]
                RemoteDialogs.sendKey(onStatus, stateFlow, null, "select_audio", track.index)
            }
            1 -> {
                if (selectedId == 0) {
                    RemoteDialogs.sendKey(onStatus, stateFlow, null, "subtitle_off")
                } else {
                    // Example: selectedId 2 picks subtitleTracks[1], since position 0 is the off
                    // entry.
                    val track = status.subtitleTracks[selectedId - 1]
                    RemoteDialogs.sendKey(onStatus, stateFlow, null, "select_subtitle", track.index)
                }
            }
            else -> {
                val track = status.videoTracks[selectedId]
                RemoteDialogs.sendKey(onStatus, stateFlow, null, "select_video", track.index)
            }
        }
    }
}
