/*
 * Describes one scheduled recording and decides whether a guide programme is the one it was booked
 * for.
 */
package tv.mitalin.iptv.data

data class ScheduledRecording(
    val id: Long,
    val channelName: String,
    val title: String,
    val startUnix: Long,
    val stopUnix: Long,
    val playlistId: Long,
    val streamId: Int,
    val programmeStartUnix: Long,
    val seriesId: Long,
    val streamUrl: String?,
    val userAgent: String?,
    val programmeEndUnix: Long
) {
    fun matchesProgramme(programmeTitle: String, programmeStartUnix: Long): Boolean {
        if (!title.equals(programmeTitle, ignoreCase = true)) return false
        // A stored programme start must match exactly.
        if (this.programmeStartUnix > 0) return this.programmeStartUnix == programmeStartUnix
        // Otherwise a programme matches when it starts 0 to 900 seconds after startUnix; with
        // startUnix 1000, a start of 1800 matches and 2000 does not.
        return this.startUnix <= programmeStartUnix &&
            programmeStartUnix - this.startUnix <= 15 * 60
    }
}
