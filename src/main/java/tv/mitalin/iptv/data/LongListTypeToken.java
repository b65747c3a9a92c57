/*
 * Gson type token for a list of Longs, so the element type survives erasure.
 */
package tv.mitalin.iptv.data;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class LongListTypeToken extends TypeToken<List<? extends Long>> {
}
