/*
 * Keeps ordered id lists as JSON strings in one SharedPreferences file, each with its own boolean
 * dirty flag. Every write goes through apply, so it is asynchronous.
 */
package tv.mitalin.iptv.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

/**
 * Persists per-profile source ordering lists and their dirty flags, keyed by
 * kind and profile ("kind:profile" and "dirty:kind:profile").
 */
class ProfileSourceOrderStore(context: Context) {
    private val prefs = context.getSharedPreferences("profile_source_order", Context.MODE_PRIVATE)
    private val gson = Gson()

    companion object {
        val profileKeys = listOf(
            "playlists", "addons", "servers", "addon_catalog_order",
            "addon_disabled_catalogs", "server_catalog_order", "server_disabled_catalogs"
        )
    }

    fun loadList(profile: String, kind: String): List<String> =
        runCatching {
            // An absent key defaults to an empty JSON array. Malformed JSON, or a literal null
            // that makes toList throw, falls back to an empty list through runCatching.
            gson.fromJson(prefs.getString("$kind:$profile", "[]"), Array<String>::class.java)
                .toList()
        }.getOrElse { emptyList() }

    /**
     * True even for a saved empty list, which lets callers tell an empty order apart from no
     * order.
     */
    fun hasStoredValue(profile: String, kind: String): Boolean = prefs.contains("$kind:$profile")

    fun saveList(profile: String, kind: String, ids: List<String>) {
        prefs.edit().putString("$kind:$profile", gson.toJson(ids.toList())).apply()
    }

    fun markDirty(profile: String, kind: String) {
        prefs.edit().putBoolean("dirty:$kind:$profile", true).apply()
    }
    fun clearDirty(profile: String, kind: String) {
        // Edits only when the flag is set, so clearing an entry that is already clean writes
        // nothing.
        if (prefs.getBoolean("dirty:$kind:$profile", false)) {
            prefs.edit().remove("dirty:$kind:$profile").apply()
        }
    }
    fun isDirty(profile: String, kind: String): Boolean = prefs.getBoolean("dirty:$kind:$profile", false)

}
