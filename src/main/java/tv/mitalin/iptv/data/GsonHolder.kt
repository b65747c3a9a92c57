/*
 * Shared Gson instance that writes null fields instead of omitting them.
 */
package tv.mitalin.iptv.data

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object GsonHolder {
    val gson: Gson = GsonBuilder()
        .serializeNulls()
        .create()
}
