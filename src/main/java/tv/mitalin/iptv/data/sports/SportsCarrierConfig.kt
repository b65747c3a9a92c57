/*
 * Keeps the parsed carrier data in a volatile field. loadLocal fills that field from the cached
 * remote document, or failing that from the bundled asset. current returns
 * SportsCarrierData.BUNDLED while the field is null. The RemoteDocument validity gate accepts only
 * text the parser can parse.
 */
package tv.mitalin.iptv.data.sports

import android.content.Context
import android.util.Log

import app.remoteconfig.RemoteDocument

/**
 * Holds the effective streaming-service carrier dataset: the validated remote override if
 * present, otherwise the bundled baseline. A missing or corrupt source degrades to the
 * bundled data.
 */
object SportsCarrierConfig {
    const val ASSET_PATH = "remote_config/sports-carriers.json"
    const val DOCUMENT_PATH = "/config/v1/sports-carriers.json"
    private const val TAG = "SportsCarrierConfig"

    @Volatile
    private var data: SportsCarrierData? = null

    val store = RemoteDocument("sports-carriers", ASSET_PATH, DOCUMENT_PATH) {
        SportsCarrierParser.parse(it) != null // validity gate
    }

    val current: SportsCarrierData
        get() = data ?: SportsCarrierData.BUNDLED

    internal fun installForTest(data: SportsCarrierData?) {
        this.data = data
    }

    fun loadLocal(context: Context) {
        // If neither copy exists, or parsing returns null, data becomes null and readers get the
        // bundled baseline.
        val json = store.readCached(context) ?: store.readBundled(context)
        if (json == null) {
            data = null
            return
        }
        val parsed = SportsCarrierParser.parse(json)
        if (parsed != null && parsed.rejected.isNotEmpty()) {
            Log.w(TAG, "server carrier entries rejected, using bundled for: " + parsed.rejected.keys)
        }
        data = parsed
    }

    /**
     * A null regex, or any Throwable raised while matching, counts as no match.
     */
    fun safeContains(regex: Regex?, text: CharSequence): Boolean {
        if (regex == null) return false
        return try {
            regex.containsMatchIn(text)
        } catch (e: Throwable) {
            false
        }
    }
}
