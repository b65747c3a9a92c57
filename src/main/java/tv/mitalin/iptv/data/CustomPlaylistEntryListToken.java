/*
 * Gson type token for a List of CustomPlaylistStore$Entry, which keeps the element type available
 * past erasure.
 */
package tv.mitalin.iptv.data;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class CustomPlaylistEntryListToken extends TypeToken<List<? extends CustomPlaylistStore$Entry>> {
    public CustomPlaylistEntryListToken() {
    }
}
