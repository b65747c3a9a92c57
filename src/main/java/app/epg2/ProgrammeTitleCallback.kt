/*
 * Starts playback for a guide programme when a callback delivers the category label. invoke casts
 * the value to String and launches ChannelMenu.programmePlayback on the activity's lifecycle
 * scope.
 */
package app.epg2

import android.view.View
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel

/** Launches [programmePlayback] for the programme with the value it receives. */
class ProgrammeTitleCallback(
    private val owner: ChannelMenu,
    private val channel: Channel,
    private val programme: EpgTimelineProgramme?,
    private val startUnix: Long,
    private val endUnix: Long,
    private val anchorView: View,
    private val keepOpen: Boolean
) : (Any?) -> Unit {

    override fun invoke(value: Any?) {
        // A null or non-String value throws here.
        val category = value as String
        val scope = owner.activity.lifecycleScope
        // The launched work is tied to the activity's lifecycle and is cancelled when that
        // lifecycle is destroyed.
        scope.launch {
            owner.programmePlayback(
                category,
                channel,
                programme,
                startUnix,
                endUnix,
                anchorView,
                keepOpen
            )
        }
    }
}
