/*
 * Stores a list of addon URLs per profile name as JSON in the "profile_addons" preferences, under
 * the key "profile_<name>".
 */
package tv.mitalin.iptv.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ProfileAddonStore(context: Context) {

    private val prefs = context.getSharedPreferences("profile_addons", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun getProfileAddons(profileName: String): List<String> {
        val json = prefs.getString("profile_$profileName", null) ?: return emptyList()
        val type = object : TypeToken<List<String>>() {}.type
        // A missing key or unparsable JSON yields an empty list.
        return runCatching { gson.fromJson<List<String>>(json, type) }.getOrDefault(emptyList())
    }

    fun saveProfileAddons(profileName: String, urls: List<String>) {
        // The list is copied before serializing, and apply writes asynchronously.
        prefs.edit()
            .putString("profile_$profileName", gson.toJson(urls.toList()))
            .apply()
    }
}
