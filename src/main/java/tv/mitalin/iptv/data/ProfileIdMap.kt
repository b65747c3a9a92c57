package tv.mitalin.iptv.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Maps a web-side profile `id` to a locally-stored profile NAME.
 * Persisted across cold starts.
 */
class ProfileIdMap(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("profile_id_map", Context.MODE_PRIVATE)

    /** Look up the local profile name for a web profile [webId], or null if unknown. */
    fun getProfileId(webId: String): String? = prefs.getString(webId, null)

    /** Record a web profile `id` against a local profile [name]. */
    fun putProfileId(webId: String, name: String) {
        // apply() writes to disk asynchronously, but later reads through this SharedPreferences
        // see the new value at once.
        prefs.edit().putString(webId, name).apply()
    }

    /**
     * Reverse lookup: find the web `id` whose stored local name matches [name]
     * (first exactly, then tolerant of case/whitespace), or null if none.
     */
    fun findWebId(name: String): String? {
        val target = name.trim()
        // The exact pass runs over every entry first, so an exact match beats a case or whitespace
        // variant. Among several equal matches, map iteration order decides.
        return prefs.all.entries
            .firstOrNull { (_, v) -> (v as? String) == name }?.key
            ?: prefs.all.entries.firstOrNull { (_, v) ->
                (v as? String)?.trim()?.equals(target, ignoreCase = true) == true
            }?.key
    }
}
