/*
 * Gson type token keeping the List<Recording> element type for generic parsing.
 */
package tv.mitalin.iptv.data

import com.google.gson.reflect.TypeToken

class AllRecordingsTypeToken : TypeToken<List<Recording>>()
