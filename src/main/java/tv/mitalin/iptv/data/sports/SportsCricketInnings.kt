/*
 * Holds one cricket innings' score and formats it as a single display total.
 */
package tv.mitalin.iptv.data.sports

data class SportsCricketInnings(val period: Int, val runs: String, val wickets: String = "", val overs: String = "", val declared: Boolean = false) {
    /**
     * Blank or "10" wickets are dropped from the total, so runs "245" with wickets "7", declared,
     * gives "245/7d".
     */
    val total: String
        get() { return runs + (if (wickets.isBlank() || wickets == "10") "" else "/$wickets") + (if (declared) "d" else "") }
}
