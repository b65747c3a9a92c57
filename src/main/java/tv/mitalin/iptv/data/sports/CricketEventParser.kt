/*
 * Wraps the provider's ESPN event parsing as a four-argument function, inserting the fixed
 * "Cricket" argument ahead of name, id and day.
 */
package tv.mitalin.iptv.data.sports

import com.google.gson.JsonObject

internal class CricketEventParser(
    private val provider: EspnSportsProvider,
) : Function4<JsonObject, String, String, String, SportsEvent?> {
    override fun invoke(
        event: JsonObject,
        name: String,
        id: String,
        day: String,
    ): SportsEvent? {
        return provider.parseEspnEvent(event, "Cricket", name, id, day)
    }
}
