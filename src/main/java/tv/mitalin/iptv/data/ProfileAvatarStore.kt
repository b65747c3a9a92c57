/*
 * Stores one avatar id per profile name in private shared preferences and only accepts ids that
 * ProfileAvatars recognizes. Reading falls back to a computed avatar when nothing valid is stored,
 * so every profile always gets an id.
 */
package tv.mitalin.iptv.data

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import kotlin.math.abs

class ProfileAvatarStore(
    context: Context
) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("profile_avatars", Context.MODE_PRIVATE)

    /** The raw store, for readers that check the stored id themselves. */
    val prefs: SharedPreferences get() = preferences

    /**
     * A stored id that is blank or no longer known is ignored in favour of the fallback.
     */
    fun getAvatar(profileName: String): String {
        val stored = preferences.getString(profileKey(profileName), null)
        if (!stored.isNullOrBlank() && ProfileAvatars.isKnownAvatar(stored)) {
            return stored
        }
        val avatars = ProfileAvatars.avatars
        // The Default profile, matched case-insensitively, gets the first avatar, so the avatars
        // list must not be empty.
        if (profileName.equals("Default", ignoreCase = true)) {
            return avatars[0].id
        }
        // Other profiles get a stable avatar picked from the normalized name.
        val normalizedName = profileName.trim().lowercase(Locale.ROOT)
        // The hash is made non-negative and then reduced to an index, so for example an absolute
        // hash of 13 with 8 avatars gives index 5. Names that differ only in case or surrounding
        // spaces land on the same avatar.
        return avatars[abs(normalizedName.hashCode()) % avatars.size].id
    }

    fun setAvatar(profileName: String, avatarId: String?) {
        // Blank or unknown ids are dropped without error, and any earlier stored choice stays.
        if (avatarId.isNullOrBlank() || !ProfileAvatars.isKnownAvatar(avatarId)) return
        preferences.edit()
            .putString(profileKey(profileName), avatarId)
            .apply()
    }

    /**
     * The key uses the name exactly as given, so "Kids" and "kids " are stored separately even
     * though their fallback avatar is the same.
     */
    private fun profileKey(profileName: String): String {
        return "profile_$profileName"
    }
}
