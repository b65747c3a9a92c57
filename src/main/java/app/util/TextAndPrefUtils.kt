package app.util

import android.content.Context
import android.content.SharedPreferences
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.MitalinSession
import tv.mitalin.iptv.data.ParentalPolicy

/**
 * Small string and preference helpers shared by many screens: keys joined from ids, concatenated
 * labels, and preference writes with a clamped value.
 */
object TextAndPrefUtils {

    /** "a" + separator + "b", e.g. playlist 7 and stream 12 with "-" give "7-12". */
    @JvmStatic
    fun joinKey(first: Any?, second: Any?, separator: String): String = "$first$separator$second"

    @JvmStatic
    fun join(first: Any?, second: Any?, separator: String): String = joinKey(first, second, separator)

    @JvmStatic
    fun channelKey(playlistId: Any?, streamId: Any?, separator: String): String = joinKey(playlistId, streamId, separator)

    /** Prefix of every key of one playlist: the id followed by the separator, e.g. "7:". */
    @JvmStatic
    fun keyPrefix(separator: String, playlistId: Any?): String = "$playlistId$separator"

    /** prefix + first + separator + second, e.g. ("ch_", 12, "_", 7) gives "ch_12_7". */
    @JvmStatic
    fun buildChannelKey(first: Any?, second: Any?, prefix: String, separator: String): String =
        "$prefix$first$separator$second"

    /** prefix + id + separator + category, e.g. "vod:" + 7 + ":" + "Kids" gives "vod:7:Kids". */
    @JvmStatic
    fun buildPolicyKey(id: Any?, prefix: String, separator: String, category: String): String =
        "$prefix$id$separator$category"

    /** True when the policy blocks the group key built from playlist id, separator and group id. */
    @JvmStatic
    fun isGroupBlocked(playlistId: Any?, separator: String, groupId: String, policy: ParentalPolicy): Boolean =
        policy.blocks(joinKey(playlistId, groupId, separator))

    @JvmStatic
    fun isBlockedByPolicy(playlistId: Any?, separator: String, groupId: String, policy: ParentalPolicy): Boolean =
        isGroupBlocked(playlistId, separator, groupId, policy)

    @JvmStatic
    fun isBlockedCategory(playlistId: Any?, separator: String, category: String, policy: ParentalPolicy): Boolean =
        isGroupBlocked(playlistId, separator, category, policy)

    @JvmStatic
    fun concat(first: Any?, second: Any?, third: Any?): String = "$first$second$third"

    @JvmStatic
    fun formatStatus(prefix: String, value: Any?, suffix: String): String = concat(prefix, value, suffix)

    @JvmStatic
    fun appendSuffix(text: String, suffix: String): String = text + suffix

    /**
     * Starts a count message: prefix, the count, the noun and its plural suffix, then the tail,
     * e.g. ("Added ", " channel", "s", 3, " to ") gives "Added 3 channels to ". The caller appends
     * the rest.
     */
    @JvmStatic
    fun buildCountMessage(prefix: String, noun: String, pluralSuffix: String, count: Int, tail: String): StringBuilder =
        StringBuilder(prefix).append(count).append(noun).append(pluralSuffix).append(tail)

    /** The typed value without surrounding blanks; [name] names the argument in the null check. */
    @JvmStatic
    fun normalize(value: String, name: String, original: Any?): String {
        requireNotNull(original) { "$name must not be null" }
        return value.trim()
    }

    /** Returns [value] after checking that the argument called [name] is not null. */
    @JvmStatic
    fun requireArg(value: String, name: String, original: Any?): String {
        requireNotNull(original) { "$name must not be null" }
        return value
    }

    @JvmStatic
    fun putString(prefs: SharedPreferences, key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }

    @JvmStatic
    fun putStringPref(prefs: SharedPreferences, key: String, value: String?) = putString(prefs, key, value)

    @JvmStatic
    fun putBoolean(prefs: SharedPreferences, key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    /** Stores [value] kept within [min]..[max] under [key] and applies the editor. */
    @JvmStatic
    fun putIntInRange(value: Int, min: Int, max: Int, editor: SharedPreferences.Editor, key: String) {
        editor.putInt(key, value.coerceIn(min, max)).apply()
    }

    @JvmStatic
    fun putClampedInt(value: Int, min: Int, max: Int, editor: SharedPreferences.Editor, key: String) =
        putIntInRange(value, min, max, editor, key)

    @JvmStatic
    fun putInt(value: Int, min: Int, max: Int, editor: SharedPreferences.Editor, key: String) =
        putIntInRange(value, min, max, editor, key)

    /** The stored account session, or null when signed out. */
    @JvmStatic
    fun loadSession(context: Context): MitalinSession? = AccountSessionStore(context).readSession()
}
