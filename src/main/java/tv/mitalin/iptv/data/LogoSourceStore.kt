/*
 * Stores external logo sources as a JSON array in SharedPreferences, along with per-channel audio
 * offsets and display-mode overrides. The constructor picks the file: a PlayerActivity opens
 * live_channel_store, and any other Context opens external_logo_sources. addSource checks the
 * address, the size limit and duplicates against the current list, then saves, all under one lock
 * shared by every instance. saveSources drops entries whose canonical addresses repeat before
 * writing. LogoUrls gives other code the same address rules.
 */
package tv.mitalin.iptv.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID
import tv.mitalin.iptv.ui.player.PlayerActivity

class LogoSourceStore {
    val prefs: SharedPreferences

    constructor(activity: PlayerActivity) {
        prefs = activity.getSharedPreferences("live_channel_store", Context.MODE_PRIVATE)
    }

    constructor(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("external_logo_sources", Context.MODE_PRIVATE)
    }

    fun getAudioOffset(uniqueId: String): Int {
        // A channel's own offset wins; otherwise the global value is used, clamped so that a
        // stored 800 reads as 500.
        return getChannelAudioOffset(uniqueId) ?: prefs.getInt("global_audio_offset_ms", 0).coerceIn(-500, 500)
    }

    fun getChannelAudioOffset(uniqueId: String): Int? {
        val key = uniqueId.audioOffsetKey()
        // contains is checked first so that an unset offset gives null rather than getInt's
        // default 0, and callers can tell unset from zero.
        if (!prefs.contains(key)) return null
        return prefs.getInt(uniqueId.audioOffsetKey(), 0)
    }

    fun setGlobalDisplayMode(mode: Int) {
        prefs.edit {
            // Modes outside 0..5 are clamped, so 7 is stored as 5.
            putInt("global_display_mode", mode.coerceIn(0, 5))
        }
    }

    fun setChannelAudioOffset(offset: Int, uniqueId: String) {
        prefs.edit {
            putInt(uniqueId.audioOffsetKey(), offset.coerceIn(-500, 500))
        }
    }

    fun removeChannelAudioOffset(uniqueId: String) {
        prefs.edit {
            remove(uniqueId.audioOffsetKey())
        }
    }

    fun getChannelOverride(uniqueId: String): Int? {
        val key = uniqueId.channelOverrideKey()
        // As with audio offsets, null means no override has been stored, not mode 0.
        if (!prefs.contains(key)) return null
        return prefs.getInt(uniqueId.channelOverrideKey(), 0)
    }

    val sources: List<ExternalLogoSource>
        get() {
            // A missing, blank or unparsable value, or JSON that is not an array, gives an empty
            // list rather than an error.
            val json = prefs.getString("sources_json", "").orEmpty()
            if (json.isBlank()) return emptyList()
            val element: JsonElement? = runCatching { JsonParser.parseString(json) }.getOrNull()
            if (element != null && element.isJsonArray) {
                return element.asJsonArray.parseExternalLogoSources()
            }
            return emptyList()
        }

    fun addSource(name: String, rawUrl: String): Result<ExternalLogoSource> {
        // Reading, checking and saving all happen inside the lock, so two concurrent adds cannot
        // both pass the limit or the duplicate check.
        synchronized(LOCK) {
            val clean = validateStreamUrl(rawUrl)
                ?: return Result.failure(IllegalArgumentException("Enter a valid http:// or https:// URL."))
            val current = sources
            if (current.size >= MAX_LOGO_SOURCES) {
                return Result.failure(IllegalStateException("You can add up to $MAX_LOGO_SOURCES external logo sources."))
            }
            val key = clean.canonicalUrl()
            if (current.any { it.url.canonicalUrl() == key }) {
                return Result.failure(IllegalArgumentException("This logo source URL is already added."))
            }
            val trimmedName = name.trim()
            // A blank name falls back to the address's host, and every name is cut to 120
            // characters.
            val cleanName = (if (trimmedName.isBlank()) clean.sourceLabel() else trimmedName).take(120)
            val addition = ExternalLogoSource(UUID.randomUUID().toString(), cleanName, clean)
            saveSources(current + addition)
            return Result.success(addition)
        }
    }

    fun saveSources(list: List<ExternalLogoSource>) {
        // distinctBy keeps the first entry for each canonical address.
        val newList = list.dedupeLogoSources()
        prefs.edit { putString("sources_json", newList.toJsonArray().toString()) }
    }

    fun findSourceById(id: String?): ExternalLogoSource? {
        return sources.firstOrNull { it.id == id }
    }

    companion object {
        /**
         * The lock lives in the companion, so stores built from different contexts still take
         * turns.
         */
        private val LOCK = Any()

        /** The lock [addSource] holds, for editors that check and save the list the same way. */
        internal val lock: Any get() = LOCK
        private const val MAX_LOGO_SOURCES = 25

        private fun String.audioOffsetKey() = "audio_offset_$this"

        private fun String.channelOverrideKey() = "display_mode_$this"

        /** The http(s) address in [raw], trimmed, or null when it is not one. */
        internal fun validateStreamUrl(raw: String): String? {
            val trimmed = raw.trim()
            val uri = runCatching { java.net.URI(trimmed) }.getOrNull() ?: return null
            val scheme = uri.scheme?.lowercase() ?: return null
            // The scheme is compared without regard to case, and an address with no host is
            // rejected even when its scheme is http or https.
            if (scheme != "http" && scheme != "https" || uri.host.isNullOrBlank()) return null
            return trimmed
        }

        /** Scheme and host lower-cased, trailing slashes dropped, for comparing addresses. */
        internal fun String.canonicalUrl(): String {
            // When URI cannot parse the text, it is compared as its trimmed, lower-cased form
            // without trailing slashes.
            val uri = runCatching { java.net.URI(trim()) }.getOrNull() ?: return trim().trimEnd('/').lowercase()
            // The path and query are taken from the raw text after the first slash past "://", so
            // they keep their case; only the scheme and authority are lower-cased.
            val rest = trim().substringAfter("://").substringAfter('/', "")
            return "${uri.scheme.orEmpty().lowercase()}://${uri.rawAuthority.orEmpty().lowercase()}/$rest".trimEnd('/')
        }

        /**
         * The whole address is returned when URI fails to parse it or finds no host.
         */
        internal fun String.sourceLabel(): String = runCatching { java.net.URI(this).host }.getOrNull() ?: this

        private fun List<ExternalLogoSource>.dedupeLogoSources() = distinctBy { it.url.canonicalUrl() }

        private fun List<ExternalLogoSource>.toJsonArray() = JsonArray().also { array ->
            forEach { source ->
                array.add(JsonObject().apply {
                    addProperty("id", source.id)
                    addProperty("name", source.name)
                    addProperty("url", source.url)
                })
            }
        }

        /** Entries without an id or an address are skipped. */
        private fun JsonArray.parseExternalLogoSources(): List<ExternalLogoSource> = mapNotNull { element ->
            val obj = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            val id = obj.get("id")?.takeIf { it.isJsonPrimitive }?.asString ?: return@mapNotNull null
            val url = obj.get("url")?.takeIf { it.isJsonPrimitive }?.asString ?: return@mapNotNull null
            // A missing or non-primitive name falls back to the address.
            ExternalLogoSource(id, obj.get("name")?.takeIf { it.isJsonPrimitive }?.asString ?: url, url)
        }
    }
}

/** The address rules of the logo sources, for the source editor and the logo search. */
internal object LogoUrls {
    /** The trimmed http(s) address in [raw], or null when it is not one. */
    fun normalize(raw: String): String? = LogoSourceStore.validateStreamUrl(raw)

    /** The form two addresses are compared by. */
    fun key(url: String): String = with(LogoSourceStore) { url.canonicalUrl() }

    /** The name a source without one gets: the address's host. */
    fun nameFor(url: String): String = with(LogoSourceStore) { url.sourceLabel() }

    /** The comparable form of a logo address, or null when it is not an http(s) address. */
    fun keyOf(url: String): String? = normalize(url)?.let { key(it) }
}
