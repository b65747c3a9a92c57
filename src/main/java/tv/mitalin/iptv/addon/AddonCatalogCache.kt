/*
 * Caches lists of MetaPreview per key in two layers: an in-memory LRU map of at most 128 entries
 * and one JSON file per key in the app's files directory. get returns only data younger than 30
 * minutes, trying memory first and then the file, and copies file hits into memory. getStale does
 * the same lookup but ignores age. put writes both layers, and clear empties memory and, given a
 * context, deletes the cache files. Every public method is synchronized on the object, which
 * guards the unsynchronized map.
 */
package tv.mitalin.iptv.addon

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

object AddonCatalogCache {
    /**
     * Thirty minutes: 30 × 60 × 1000 = 1,800,000 ms.
     */
    private const val FRESH_MS = 30L * 60L * 1000L

    private val gson = Gson()
    private val memory = MemoryCache()

    class Entry(
        val items: List<MetaPreview>,
        val atMs: Long,
    )

    // Access-ordered LRU map holding at most 128 catalogs
    private class MemoryCache : LinkedHashMap<String, Entry>(128, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Entry>?): Boolean {
            return size > 128
        }
    }

    private fun file(context: Context, key: String): File =
        File(context.filesDir, "addon_catalog_${key.hashCode()}.json")

    @Synchronized
    fun get(context: Context, key: String): List<MetaPreview>? {
        memory[key]?.let { entry ->
            return if (System.currentTimeMillis() - entry.atMs < FRESH_MS) entry.items else {
                memory.remove(key)
                null
            }
        }
        return runCatching {
            val f = file(context, key)
            if (!f.exists()) return null
            if (System.currentTimeMillis() - f.lastModified() > FRESH_MS) return null
            val type = object : TypeToken<List<MetaPreview>>() {}.type
            val loaded: List<MetaPreview> = f.inputStream().reader().use { reader ->
                gson.fromJson<List<MetaPreview>?>(reader, type)
            } ?: return null
            // Keeps the file's timestamp rather than the current time, so the promoted entry
            // expires when the file would.
            memory[key] = Entry(loaded, f.lastModified())
            loaded
        }.getOrNull()
    }

    @Synchronized
    fun getStale(context: Context, key: String): List<MetaPreview>? {
        memory[key]?.let { return it.items }
        return runCatching {
            val f = file(context, key)
            if (!f.exists()) return null
            val type = object : TypeToken<List<MetaPreview>>() {}.type
            val loaded: List<MetaPreview> = f.inputStream().reader().use { reader ->
                gson.fromJson<List<MetaPreview>?>(reader, type)
            } ?: return null
            memory[key] = Entry(loaded, f.lastModified())
            loaded
        }.getOrNull()
    }

    @Synchronized
    fun put(context: Context, key: String, items: List<MetaPreview>) {
        // An empty list is not stored, so any earlier entry for the key stays in place.
        if (items.isEmpty()) return
        memory[key] = Entry(items, System.currentTimeMillis())
        runCatching {
            file(context, key).writer().use { gson.toJson(items, it) }
        }
    }

    @Synchronized
    fun clear(context: Context? = null) {
        memory.clear()
        if (context != null) {
            runCatching {
                context.filesDir.listFiles { _, name ->
                    name.startsWith("addon_catalog_") && name.endsWith(".json")
                }?.forEach { it.delete() }
            }
        }
    }
}
