/*
 * Gson type token for a map from strings to PlaylistContentFlags, so the generic types survive
 * erasure.
 */
package tv.mitalin.iptv.data;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

public final class StringMapTypeToken extends TypeToken<Map<String, ? extends PlaylistContentFlags>> {
}
