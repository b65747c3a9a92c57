package tv.mitalin.iptv.data

import android.content.Context
import com.google.gson.reflect.TypeToken
import java.io.File
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.data.model.SeriesInfo
import tv.mitalin.iptv.data.model.SeriesItem
import tv.mitalin.iptv.data.model.VodDetail
import tv.mitalin.iptv.data.model.VodStream

/**
 * On-disk catalogue of each playlist: channel lists and category slices, categories, VOD and
 * series listings and details, as Gson JSON files `channels_{playlistId}_{key}.json` in the app's
 * files. Lists read once are kept in memory until their file changes or [clearCaches] runs.
 */
class CatalogueCache(context: Context) {
    val context: Context = context.applicationContext

    fun getChannels(key: String, playlistId: Long): List<Channel>? = read(playlistId, key, channelListType)

    fun saveChannels(playlistId: Long, key: String, channels: List<Channel>) = write(playlistId, key, channels)

    fun hasChannelCache(type: Int, playlistId: Long): Boolean = file(playlistId, channelKey(type)).isFile

    /** When the full channel list of the playlist was written (0 when it never was). */
    fun getChannelCacheTimestamp(type: Int, playlistId: Long): Long = file(playlistId, channelKey(type)).lastModified()

    /** The file of the playlist's full channel list. */
    fun channelCacheFile(type: Int, playlistId: Long): File = file(playlistId, channelKey(type))

    /** Hands each cached channel of the playlist's full list to [visitor]; false when none is stored. */
    fun visitChannels(playlistId: Long, type: Int, visitor: (Channel) -> Any?): Boolean {
        val channels = getChannels(channelKey(type), playlistId) ?: return false
        channels.forEach { visitor(it) }
        return true
    }

    fun getCategories(playlistId: Long): List<Category>? = read(playlistId, "categories", categoryListType)

    fun saveCategories(playlistId: Long, categories: List<Category>) = write(playlistId, "categories", categories)

    fun getVodCategories(playlistId: Long): List<Category>? = read(playlistId, "vod_categories", categoryListType)

    fun saveVodCategories(playlistId: Long, categories: List<Category>) = write(playlistId, "vod_categories", categories)

    fun getSeriesCategories(playlistId: Long): List<Category>? = read(playlistId, "series_categories", categoryListType)

    /** Stores the series categories; without [replace], only when none are stored yet. */
    @JvmOverloads
    fun saveSeriesCategories(playlistId: Long, categories: List<Category>, replace: Boolean = true) {
        if (!replace && file(playlistId, "series_categories").isFile) return
        write(playlistId, "series_categories", categories)
    }

    fun loadVodStreams(playlistId: Long): List<VodStream>? = read(playlistId, "vod_streams", vodListType)

    fun saveVodStreams(playlistId: Long, streams: List<VodStream>) = write(playlistId, "vod_streams", streams)

    fun loadSeries(playlistId: Long): List<SeriesItem>? = read(playlistId, "series", seriesListType)

    fun saveSeries(playlistId: Long, series: List<SeriesItem>) = write(playlistId, "series", series)

    fun getVodInfo(vodId: Int, playlistId: Long): VodDetail? = read(playlistId, "vod_info_$vodId", VodDetail::class.java)

    fun saveVodInfo(playlistId: Long, detail: VodDetail) = write(playlistId, "vod_info_${detail.vodId}", detail)

    fun getSeriesInfo(seriesId: Int, playlistId: Long): SeriesInfo? = read(playlistId, "series_info_$seriesId", SeriesInfo::class.java)

    fun saveSeriesInfo(playlistId: Long, info: SeriesInfo) = write(playlistId, "series_info_${info.seriesId}", info)

    /** Ids of the movies (or series) whose details are stored. */
    fun cachedDetailIds(playlistId: Long, series: Boolean): Set<Int> {
        val pattern = Regex("^channels_${playlistId}_${if (series) "series" else "vod"}_info_(\\d+)_n?\\d+\\.json$")
        return context.filesDir.list().orEmpty().mapNotNullTo(HashSet()) { name -> pattern.find(name)?.groupValues?.get(1)?.toIntOrNull() }
    }

    /** Hands each stored series to [action] until [isActive] turns false or [isDone] true. */
    fun forEachSeries(playlistId: Long, isActive: () -> Boolean, isDone: () -> Boolean, action: (SeriesItem) -> Unit) {
        for (item in loadSeries(playlistId).orEmpty()) {
            if (!isActive() || isDone()) return
            action(item)
        }
    }

    fun forEachVod(playlistId: Long, isActive: () -> Boolean, isDone: () -> Boolean, action: (VodStream) -> Unit) {
        for (stream in loadVodStreams(playlistId).orEmpty()) {
            if (!isActive() || isDone()) return
            action(stream)
        }
    }

    /** Deletes every stored catalogue file. */
    fun clear() {
        context.filesDir.listFiles()?.forEach { file ->
            if (file.name.startsWith("channels_") && file.name.endsWith(".json")) file.delete()
        }
        memory.clear()
    }

    /** Deletes every stored file of the playlist. */
    fun clearAccountFiles(playlistId: Long) {
        val prefix = "channels_${playlistId}_"
        context.filesDir.listFiles()?.forEach { file ->
            if (file.name.startsWith(prefix) && file.name.endsWith(".json")) {
                memory.remove(file.path)
                file.delete()
            }
        }
    }

    private fun file(playlistId: Long, key: String): File {
        // Non-alphanumerics become '_', so "a.b" and "a b" both give "a_b". The hash suffix tells
        // them apart, and '-' becomes 'n' to keep the name alphanumeric.
        val safeKey = Regex("[^a-zA-Z0-9]").replace(key, "_") + "_" + key.hashCode().toString().replace("-", "n")
        return File(context.filesDir, "channels_${playlistId}_$safeKey.json")
    }

    private fun <T> read(playlistId: Long, key: String, type: Type): T? {
        val file = file(playlistId, key)
        if (!file.isFile) return null
        val stamp = file.lastModified()
        memory[file.path]?.let { (cachedStamp, value) ->
            @Suppress("UNCHECKED_CAST")
            if (cachedStamp == stamp) return value as T
        }
        // An unreadable file counts as missing.
        val value: T = runCatching { file.bufferedReader().use { GsonHolder.gson.fromJson<T>(it, type) } }.getOrNull() ?: return null
        memory[file.path] = Pair(stamp, value as Any)
        return value
    }

    /** Writes any value as the JSON file of [key] for the playlist. */
    fun writeJsonFile(playlistId: Long, key: String, value: Any) = write(playlistId, key, value)

    private fun write(playlistId: Long, key: String, value: Any) {
        val file = file(playlistId, key)
        // Written to a temporary file first, so a reader never sees half a list.
        val temp = File(file.path + ".tmp")
        temp.bufferedWriter().use { GsonHolder.gson.toJson(value, it) }
        if (!temp.renameTo(file)) {
            temp.delete()
            return
        }
        memory.remove(file.path)
    }

    /** Thrown by [scanChannels] when a file is not the channel list it reads; read it leniently then. */
    class FastJsonFallbackException(cause: Throwable) : java.io.IOException(cause)

    companion object {
        private val channelListType: Type = object : TypeToken<List<Channel>>() {}.type
        private val categoryListType: Type = object : TypeToken<List<Category>>() {}.type
        private val vodListType: Type = object : TypeToken<List<VodStream>>() {}.type
        private val seriesListType: Type = object : TypeToken<List<SeriesItem>>() {}.type

        // Parsed files by path, with the modification time they were read at.
        private val memory = ConcurrentHashMap<String, Pair<Long, Any>>()

        private fun channelKey(type: Int): String = if (type == 0) "all_xtream_channels" else "all_m3u_channels"

        /**
         * Hands (streamId, name, logoUrl, categoryId) of each channel in the channel list [file] to
         * [processor] until it returns false. With [asciiTokens], only channels whose name holds one
         * of them (ignoring case) are handed on.
         */
        @JvmStatic
        fun scanChannels(file: File, asciiTokens: List<ByteArray>, processor: (Int, String, String?, String) -> Boolean) {
            val channels: List<Channel> = try {
                file.bufferedReader().use { GsonHolder.gson.fromJson<List<Channel>>(it, channelListType) }
            } catch (e: com.google.gson.JsonParseException) {
                throw FastJsonFallbackException(e)
            } ?: return
            val tokens = asciiTokens.map { String(it, Charsets.US_ASCII) }
            for (channel in channels) {
                if (tokens.isNotEmpty() && tokens.none { channel.name.contains(it, ignoreCase = true) }) continue
                if (!processor(channel.streamId, channel.name, channel.logoUrl, channel.categoryId)) return
            }
        }

        /** Drops every list kept in memory (memory pressure). */
        @JvmStatic
        fun clearCaches() = memory.clear()

        /**
         * True when the stored categories only carry placeholder names (a blank name, or the id
         * itself as derived from the channels), so the panel's list should be fetched again.
         */
        @JvmStatic
        fun isCategoryListStale(categories: List<Category>): Boolean =
            categories.any { it.categoryName.isBlank() || it.categoryName == it.categoryId }
    }
}
