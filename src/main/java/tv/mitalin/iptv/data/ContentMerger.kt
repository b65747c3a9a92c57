/*
 * Merges two JSON arrays of objects into one, keeping a single object per "contentId". Rows are
 * read from the first array and then the second. A row replaces the kept one when its
 * "updatedAtUnix" is newer, or equal and marked deleted. Rows without a primitive id or a readable
 * revision are skipped.
 */
package tv.mitalin.iptv.data

import com.google.gson.JsonObject

internal object ContentMerger {
    fun mergeByContentId(first: com.google.gson.JsonArray, second: com.google.gson.JsonArray): com.google.gson.JsonArray {
        // Insertion order follows each id's first appearance, and replacing a value keeps that
        // position.
        val merged = linkedMapOf<String, JsonObject>()
        listOf(first, second).forEach { rows ->
            rows.mapNotNull { row ->
                row.takeIf { it.isJsonObject }?.asJsonObject
            }.forEach { item ->
                val id = item.get("contentId")?.takeIf { it.isJsonPrimitive }?.asString ?: return@forEach
                val revision = runCatching { item.get("updatedAtUnix")?.takeIf { it.isJsonPrimitive }?.asLong }.getOrNull() ?: return@forEach
                val current = merged[id]
                // A stored row always had a readable revision, so this read only falls back to
                // Long.MIN_VALUE when current is null.
                val currentRevision = current?.get("updatedAtUnix")?.asLong ?: Long.MIN_VALUE
                // On a tie the deleted row wins: if both rows have revision 100 and the later one
                // has "deleted": true, it replaces the earlier one; the reverse order keeps the
                // deleted row.
                if (current == null || revision > currentRevision || (revision == currentRevision && runCatching { item.get("deleted")?.asBoolean }.getOrNull() == true)) {
                    merged[id] = item
                }
            }
        }
        return com.google.gson.JsonArray().also { result ->
            merged.values.forEach(result::add)
        }
    }
}
