/*
 * Persists, per module and playlist, an ordered list of group names as JSON in the "group_order"
 * preferences. The module "live" is routed to separate methods that use the key prefix
 * "playlist_", and every other module uses "<module>_". Reads turn missing or unparsable JSON into
 * an empty list. The bulk save methods replace every stored order for a module.
 */
package tv.mitalin.iptv.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class GroupOrderStore(context: Context) {

    private val prefs = context.getSharedPreferences("group_order", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun getOrder(module: String, playlistId: Long): List<String> {
        if (module == "live") return getLiveOrder(playlistId)
        val json = prefs.getString("${module}_$playlistId", null) ?: return emptyList()
        val type = object : TypeToken<List<String>>() {}.type
        // Malformed JSON is swallowed and yields an empty list rather than an exception.
        return runCatching { gson.fromJson<List<String>>(json, type) }.getOrDefault(emptyList())
    }

    fun getLiveOrder(playlistId: Long): List<String> {
        val json = prefs.getString("playlist_$playlistId", null) ?: return emptyList()
        val type = object : TypeToken<List<String>>() {}.type
        return runCatching { gson.fromJson<List<String>>(json, type) }.getOrDefault(emptyList())
    }

    fun getAllOrders(module: String): LinkedHashMap<Long, List<String>> {
        if (module == "live") {
            val result = LinkedHashMap<Long, List<String>>()
            for (key in prefs.all.keys) {
                // Only keys whose suffix after the prefix parses as a Long count, so
                // "vod_series_5" is skipped for module "vod"; empty orders are left out.
                val pid = key.removePrefix("playlist_").takeIf { it != key }?.toLongOrNull() ?: continue
                val order = getLiveOrder(pid)
                if (order.isNotEmpty()) result[pid] = order
            }
            return result
        }
        val prefix = "${module}_"
        val result = LinkedHashMap<Long, List<String>>()
        for (key in prefs.all.keys) {
            val pid = key.removePrefix(prefix).takeIf { it != key }?.toLongOrNull() ?: continue
            val order = getOrder(module, pid)
            if (order.isNotEmpty()) result[pid] = order
        }
        return result
    }

    fun saveOrder(playlistId: Long, module: String, order: List<String>) {
        // Live orders go under "playlist_<id>" instead of "live_<id>".
        if (module == "live") return saveLiveOrder(playlistId, order)
        prefs.edit()
            .putString("${module}_$playlistId", gson.toJson(order.toList()))
            .apply()
    }

    fun saveLiveOrder(playlistId: Long, order: List<String>) {
        prefs.edit()
            .putString("playlist_$playlistId", gson.toJson(order.toList()))
            .apply()
    }

    fun saveAllOrders(module: String, orders: Map<Long, List<String>>?) {
        if (module == "live") return saveLiveOrders(orders)
        val prefix = "${module}_"
        val editor = prefs.edit()
        // All existing keys with the prefix are queued for removal in the same editor as the new
        // entries, so a null map clears the module.
        prefs.all.keys.filter { it.startsWith(prefix) }.forEach { editor.remove(it) }
        orders?.forEach { (playlistId, order) ->
            if (order.isNotEmpty()) {
                editor.putString("$prefix$playlistId", gson.toJson(order.toList()))
            }
        }
        editor.apply()
    }

    fun saveLiveOrders(orders: Map<Long, List<String>>?) {
        val editor = prefs.edit()
        prefs.all.keys.filter { it.startsWith("playlist_") }.forEach { editor.remove(it) }
        orders?.forEach { (playlistId, order) ->
            if (order.isNotEmpty()) {
                editor.putString("playlist_$playlistId", gson.toJson(order.toList()))
            }
        }
        editor.apply()
    }
}
