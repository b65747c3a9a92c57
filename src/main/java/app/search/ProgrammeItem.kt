/*
 * List entry tying an EPG search programme to its channel, playlist name and catch-up flag.
 */
package app.search

import tv.mitalin.iptv.data.db.EpgSearchProgramme
import tv.mitalin.iptv.data.model.Channel

data class ProgrammeItem(
    val channel: Channel,
    val playlistName: String?,
    val programme: EpgSearchProgramme,
    val isCatchup: Boolean,
) : ListEntry()
