/*
 * Describes one media track by index, label, meta text and selection state, and converts it to
 * JSON.
 */
package app.remote

import org.json.JSONObject

data class RemoteTrackInfo(
    val index: Int,
    val label: String,
    val meta: String,
    val selected: Boolean
) {
    /**
     * JSON keys match the property names one to one.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("index", index)
            put("label", label)
            put("meta", meta)
            put("selected", selected)
        }
    }
}
