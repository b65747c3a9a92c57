/*
 * Pairs a JSON object with a mutable start index and a replaceable optional EncryptedCacheWriter.
 */
package tv.mitalin.iptv.data

import com.google.gson.JsonObject

internal data class PendingWrite(
        val reference: JsonObject,
        var start: Int = 0,
        var writer: EncryptedCacheWriter? = null) {

    override fun toString(): String = "Pending(reference=$reference, start=$start, writer=$writer)"
}
