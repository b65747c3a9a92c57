/*
 * Wraps a list of EPG programmes with a precomputed end value.
 */
package tv.mitalin.iptv.data

import tv.mitalin.iptv.data.model.EpgProgramme

class ProgrammeWindow(val programmes: List<EpgProgramme>) {
    /**
     * For example, three programmes give an end of 4.
     */
    val end: Int = programmes.size + 1
}
