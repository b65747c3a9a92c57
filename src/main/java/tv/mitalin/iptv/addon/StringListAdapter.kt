/*
 * Gson deserializer that turns a JSON array or a comma-separated string into a list of non-blank
 * strings. Null, objects and other shapes give an empty list.
 */
package tv.mitalin.iptv.addon

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Accepts either:
 *   "idPrefixes": ["tt"]
 * or
 *   "idPrefixes": "tt"
 * and always yields List<String>.
 */
class StringListAdapter : JsonDeserializer<List<String>> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): List<String> {
        if (json.isJsonNull) return emptyList()
        if (json.isJsonArray) {
            return json.asJsonArray.mapNotNull {
                // Array items that are not primitives, or are blank, are skipped. Unlike the
                // string branch, these items are not trimmed.
                if (it.isJsonPrimitive) it.asString.takeIf { s -> s.isNotBlank() } else null
            }
        }
        if (json.isJsonPrimitive) {
            val s = json.asString
            // For example, "a, ,b" yields ["a", "b"].
            return if (s.isNullOrBlank()) emptyList() else s.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        }
        return emptyList()
    }
}
