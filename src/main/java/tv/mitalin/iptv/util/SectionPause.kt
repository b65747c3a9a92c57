/*
 * Pairs a weakly held player with a playlist id and a stream id.
 */
package tv.mitalin.iptv.util

import androidx.media3.exoplayer.ExoPlayer
import java.lang.ref.WeakReference

data class SectionPause(
    val player: WeakReference<ExoPlayer?>,
    val playlistId: Long,
    val streamId: Int
)
