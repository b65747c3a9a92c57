/*
 * Packs many small one-argument mappers into a single Function1 class, with the behaviour chosen
 * by an integer variant fixed at construction. Each variant casts its argument to the type it
 * expects and returns a field, a flag, a hex string, a reset copy of playlist settings or a parsed
 * value, so an argument of another type fails with ClassCastException. The companion holds one
 * shared instance per named variant, and the private extensions at the end serve the episode and
 * exit-info variants.
 */
package tv.mitalin.iptv.data

import android.app.ApplicationExitInfo
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Channel

/**
 * Extending Lambda with arity 1 and implementing Function1 lets one instance be passed wherever a
 * one-argument Kotlin function is expected.
 */
class MappingFunction(private val variant: Int) : Lambda<Any?>(1), Function1<Any?, Any?> {
    /**
     * Variant 27 and every number not listed here have no named constant below; any unlisted
     * number falls to the last branch, which returns a settings copy with epgOffsetHours set to 0.
     */
    override fun invoke(p: Any?): Any? = when (variant) {
        0 -> LogoSourceLoader.percentDecode(p as String)
        1 -> (p as CustomGroupEntry).name.lowercase()
        2 -> (p as CustomGroupEntry).ownerPlaylistId
        3 -> (p as CustomGroupEntry).groupId
        4 -> (p as Channel).tvgId
        5 -> (p as String).startsWith("tepg:")
        // Formatting a Byte with %x treats it as unsigned, so 10 gives "0a" and -1 gives "ff".
        6 -> "%02x".format(p as Byte)
        7 -> "%02x".format(p as Byte)
        // When the flag is already false, the same instance is returned and no copy is made; this
        // holds for the next two variants as well.
        8 -> { val s = p as PlaylistSettingsManager.PlaylistSettings; if (s.backupHostsDirty) s.copy(backupHostsDirty = false) else s }
        9 -> { val s = p as PlaylistSettingsManager.PlaylistSettings; if (s.contentSelectionDirty) s.copy(contentSelectionDirty = false) else s }
        10 -> { val s = p as PlaylistSettingsManager.PlaylistSettings; if (s.labelDirty) s.copy(labelDirty = false) else s }
        11 -> (p as PlaylistEntity).sortOrder
        12 -> (p as PlaylistEntity).id
        13 -> (p as PlaylistEntity).id
        14 -> (p as SyncedEpgChannel).sourceId == null
        // A primitive is taken as the episode text, and an object supplies series_number or else
        // episode; the text is returned unchanged only if it parses as a positive integer, so "03"
        // gives "03" while "0", "1a" and JSON null give null.
        15 -> {
            val el = p as JsonElement
            val episode: String? = when {
                el.isJsonPrimitive -> el.asString
                el.isJsonObject -> el.asJsonObject.stringOrNull("series_number")
                    ?: el.asJsonObject.stringOrNull("episode")
                else -> null
            }
            if (episode != null) {
                val n = episode.toIntOrNull()
                if (n != null && n > 0) episode else null
            } else null
        }
        16 -> (p as JsonElement).isJsonObject
        17 -> (p as JsonElement).asJsonObject
        18 -> (p as Channel).let { it.tvgId.isNullOrBlank() }
        // Gives null when the channel has no resolvable source; otherwise it pairs the source with
        // the channel's streamId.
        19 -> (p as Channel).let { ch -> IptvSettings.resolveStreamSource(ch)?.let { source -> Pair(ch.streamId, source) } }
        20 -> "%02x".format(p as Byte)
        21 -> (p as ChannelRank).band
        22 -> (p as ChannelRank).distance
        23 -> (p as ChannelRank).name
        24 -> (p as ChannelRank).sequence
        // Masking to an Int before formatting yields the same two digits as variant 6, so -1 gives
        // "ff".
        25 -> "%02x".format((p as Byte).toInt() and 0xff)
        26 -> (p as WebGroup).id
        // Builds one log line per exit record; the description is cut to 200 characters and shown
        // as "-" when absent.
        27 -> { val x = p as ApplicationExitInfo
            val ts = x.timestamp.formatTimestamp()
            val reason = x.reason.exitReasonName()
            val sub = x.status
            val importance = x.importance
            val pss = x.pss
            val rss = x.rss
            val desc = x.description?.take(200) ?: "-"
            "$ts reason=$reason sub=$sub importance=$importance pssKiB=$pss rssKiB=$rss desc=$desc" }
        else -> { val s = p as PlaylistSettingsManager.PlaylistSettings; s.copy(epgOffsetHours = 0) }
    }
    /**
     * Shared singletons, so callers need not allocate a mapper for each use.
     */
    companion object {
        @JvmField val NORMALIZE = MappingFunction(0)
        @JvmField val LOWERCASE_NAME = MappingFunction(1)
        @JvmField val FIRST_FIELD = MappingFunction(2)
        @JvmField val SECOND_FIELD = MappingFunction(3)
        @JvmField val TVG_ID = MappingFunction(4)
        @JvmField val TEPG_PREFIX = MappingFunction(5)
        @JvmField val HEX_BYTE = MappingFunction(6)
        @JvmField val HEX_BYTE_ALT = MappingFunction(7)
        @JvmField val BACKUP_HOSTS_RESET = MappingFunction(8)
        @JvmField val CONTENT_SELECTION_RESET = MappingFunction(9)
        @JvmField val LABEL_RESET = MappingFunction(10)
        @JvmField val SORT_ORDER = MappingFunction(11)
        @JvmField val PLAYLIST_ID = MappingFunction(12)
        @JvmField val PLAYLIST_ID_ALT = MappingFunction(13)
        @JvmField val SOURCE_ID_MISSING = MappingFunction(14)
        @JvmField val SERIES_NUMBER = MappingFunction(15)
        @JvmField val IS_JSON_OBJECT = MappingFunction(16)
        @JvmField val AS_JSON_OBJECT = MappingFunction(17)
        @JvmField val MISSING_TVG_ID = MappingFunction(18)
        @JvmField val STREAM_KEY = MappingFunction(19)
        @JvmField val HEX_BYTE_LOWER = MappingFunction(20)
        /**
         * These four read ChannelRank's band, distance, name and sequence, in that order.
         */
        @JvmField val STREAM_ADDRESS = MappingFunction(21)
        @JvmField val STREAM_NAME = MappingFunction(22)
        @JvmField val STREAM_FLAG = MappingFunction(23)
        @JvmField val STREAM_EXTRA = MappingFunction(24)
        @JvmField val HEX_UNSIGNED = MappingFunction(25)
        @JvmField val GROUP_ID = MappingFunction(26)
    }
}

/**
 * Gives null when the key is absent or its value is an object, an array or JSON null, so callers
 * never call asString on a non-primitive.
 */
private fun JsonObject.stringOrNull(key: String): String? =
    get(key)?.takeIf { it.isJsonPrimitive }?.asString

/** Epoch milliseconds as local "yyyy-MM-dd HH:mm:ss". */
private fun Long.formatTimestamp(): String =
    java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(java.util.Date(this))

/** The name of an ApplicationExitInfo reason code, e.g. 6 gives "ANR". */
private fun Int.exitReasonName(): String = when (this) {
    // A code not listed below is shown as UNKNOWN followed by its number, such as UNKNOWN(99).
    ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
    ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
    ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
    ApplicationExitInfo.REASON_CRASH -> "CRASH"
    ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
    ApplicationExitInfo.REASON_ANR -> "ANR"
    ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
    ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
    ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
    ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
    ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
    ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
    ApplicationExitInfo.REASON_OTHER -> "OTHER"
    else -> "UNKNOWN($this)"
}
