/*
 * Merges three Gson trees, named local, remote and ancestor, with one recursive function that
 * builds its result from deep copies. Objects merge key by key, arrays of id objects match by id,
 * string arrays combine as sets, and other cases copy ancestor or remote.
 */
package tv.mitalin.iptv.data.sports

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

object SportsPreferenceMerge {

    fun merge(
        local: JsonElement?,
        remote: JsonElement?,
        ancestor: JsonElement?,
    ): JsonElement? {
        // Gson equality is structural, so equal local and remote return ancestor: local 5, remote
        // 5, ancestor 3 gives 3.
        if (local == remote) return ancestor?.deepCopy()
        // Reached only when local differs from remote; if either side equals ancestor, remote
        // wins.
        if (local == ancestor || remote == ancestor) return remote?.deepCopy()

        if (
            local is JsonObject && remote is JsonObject &&
            ancestor is JsonObject
        ) {
            // Keys only in ancestor stay as they are; a null merge result for a key removes it.
            val result = ancestor.deepCopy()
            for (field in local.keySet() + remote.keySet()) {
                val merged = merge(local[field], remote[field], ancestor[field])
                if (merged == null) {
                    result.remove(field)
                } else {
                    result.add(field, merged)
                }
            }
            return result
        }

        if (
            local is JsonArray &&
            remote is JsonArray &&
            ancestor is JsonArray
        ) {
            val allValues = local.toList() + remote.toList() + ancestor.toList()
            val stringValues = allValues.all {
                it is JsonPrimitive && it.isString
            }
            // Three empty arrays make stringValues vacuously true and yield an empty array.
            val idValues = !stringValues && allValues.all {
                it is JsonObject && it["id"]?.isJsonPrimitive == true
            }
            if (idValues) {
                // Objects are matched by their "id" and merged one by one
                val localById = local.associateBy { it.asJsonObject["id"].asString }
                // associateBy keeps the last element per id, and asString makes numeric id 1 and
                // string "1" the same key.
                val remoteById = remote.associateBy { it.asJsonObject["id"].asString }
                val ancestorById = ancestor.associateBy { it.asJsonObject["id"].asString }
                val merged = JsonArray()
                (ancestorById.keys + remoteById.keys).forEach { id ->
                    // An id of the first array that is missing from either other array is dropped
                    if (id in localById && (id !in remoteById || id !in ancestorById)) {
                        return@forEach
                    }
                    // Ancestor ids come first, then new remote ids, so ids found only in local are
                    // never visited.
                    merge(
                        local = localById[id],
                        remote = remoteById[id],
                        ancestor = ancestorById[id],
                    )?.let(merged::add)
                }
                return merged
            }

            if (stringValues) {
                // Strings are merged as sets: removals and additions relative to the first array
                val removedValues = local.toList() - remote.toSet()
                // Example: local [a,b], remote [b,c], ancestor [a,d] gives kept [d], added [c],
                // result [d,c].
                val keptValues = ancestor.filterNot { it in removedValues }
                val addedValues = remote.filterNot { it in local }
                val merged = JsonArray()
                (keptValues + addedValues)
                    .distinct()
                    .forEach { merged.add(it.deepCopy()) }
                return merged
            }
        }

        // Mixed arrays, differing primitives and type mismatches all fall back to ancestor.
        return ancestor?.deepCopy()
    }
}
