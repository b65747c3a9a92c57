package tv.mitalin.iptv.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.util.UUID
import tv.mitalin.iptv.ui.player.PlayerActivity

/**
 * Each constructor opens a different preferences file, so data saved through one is not visible
 * through the other.
 */
class LogoSourceStore {
    private val prefs: SharedPreferences

    constructor(activity: PlayerActivity) {
        prefs = activity.getSharedPreferences("live_channel_store", Context.MODE_PRIVATE)
    }

    constructor(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("external_logo_sources", Context.MODE_PRIVATE)
    }

    fun getAudioOffset(uniqueId: String): Int {
        // A per-channel offset wins over the global one. Only the global value is clamped on read,
        // to -500..500 ms.
        return getChannelAudioOffset(uniqueId) ?: prefs.getInt("global_audio_offset_ms", 0).coerceIn(-500, 500)
    }

    fun getChannelAudioOffset(uniqueId: String): Int? {
        val key = uniqueId.audioOffsetKey()
        // contains() tells "no override" apart from a stored 0.
        if (!prefs.contains(key)) return null
        return prefs.getInt(uniqueId.audioOffsetKey(), 0)
    }

    fun setGlobalDisplayMode(mode: Int) {
        prefs.edit {
            putInt("global_display_mode", mode.coerceIn(0, 5))
        }
    }

    fun setChannelAudioOffset(offset: Int, uniqueId: String) {
        prefs.edit {
            putInt(uniqueId.audioOffsetKey(), offset.coerceIn(-500, 500))
        }
    }

    fun getChannelOverride(uniqueId: String): Int? {
        val key = uniqueId.channelOverrideKey()
        if (!prefs.contains(key)) return null
        return prefs.getInt(uniqueId.channelOverrideKey(), 0)
    }

    private val sources: List<ExternalLogoSource>
        get() {
            val json = prefs.getString("sources_json", "").orEmpty()
            if (json.isBlank()) return emptyList()
            // Malformed or non-array JSON yields an empty list instead of throwing.
            val element: JsonElement? = runCatching { JsonParser.parseString(json) }.getOrNull()
            if (element != null && element.isJsonArray) {
                return element.asJsonArray.parseExternalLogoSources()
            }
            return emptyList()
        }

    fun addSource(name: String, rawUrl: String): Result<ExternalLogoSource> {
        // LOCK lives in the companion, so it serialises addSource across all instances.
        synchronized(LOCK) {
            val clean = validateStreamUrl(rawUrl)
                ?: return Result.failure(IllegalArgumentException("Enter a valid http:// or https:// URL."))
            val current = sources
            if (current.size >= MAX_LOGO_SOURCES) {
                return Result.failure(IllegalStateException("You can add up to $MAX_LOGO_SOURCES external logo sources."))
            }
            val key = clean.canonicalUrl()
            // Duplicates are compared by canonical URL, so different spellings of the same URL are
            // rejected.
            if (current.any { it.sourceUrl.canonicalUrl() == key }) {
                return Result.failure(IllegalArgumentException("This logo source URL is already added."))
            }
            val trimmedName = name.trim()
            // A blank name falls back to a label taken from the URL. The result is cut to 120
            // characters.
            val cleanName = (if (trimmedName.isBlank()) clean.sourceLabel() else trimmedName).take(120)
            val addition = ExternalLogoSource(UUID.randomUUID().toString(), cleanName, clean)
            saveSources(current + addition)
            return Result.success(addition)
        }
    }

    fun saveSources(list: List<ExternalLogoSource>) {
        // Duplicates are removed on every save, including lists that skip addSource.
        val newList = list.dedupeLogoSources()
        prefs.edit { putString("sources_json", newList.toJsonArray().toString()) }
    }

    fun findSourceById(id: String?): ExternalLogoSource? {
        return sources.firstOrNull { it.sourceId == id }
    }

    companion object {
        private val LOCK = Any()
        private const val MAX_LOGO_SOURCES = 25
    }
}
