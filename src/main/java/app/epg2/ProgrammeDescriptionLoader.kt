/*
 * Looks up a programme's description in the database and writes it into the guide dialog's info
 * text. A missing or blank description is replaced by a fixed message.
 */
package app.epg2

import android.widget.TextView
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgTimelineProgramme

class ProgrammeDescriptionLoader(
    private val host: EpgGuideDialog,
    private val programme: EpgTimelineProgramme,
    private val position: Int,
) {
    suspend fun load() {
        // A missing row and a missing description both give null here, which later selects the
        // fallback text.
        val description = AppDatabase.getInstance(host.activity)
            .epgDao()
            .getProgrammeById(programme.id)
            ?.description
        // Ignore results for a programme that is no longer selected.
        if (position == host.programmeVersion && host.dialog.isShowing) {
            host.root.findViewById<TextView>(R.id.guide_info_description).text =
                description?.takeIf(String::isNotBlank) ?: "No programme description available."
        }
    }
}
