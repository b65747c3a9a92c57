/*
 * Gson type token for reading a string-keyed map of playlist settings.
 */
package tv.mitalin.iptv.data

import com.google.gson.reflect.TypeToken

private val RestoreFromJsonTypeToken = object : TypeToken<Map<String, PlaylistSettingsManager.PlaylistSettings>>() {}
