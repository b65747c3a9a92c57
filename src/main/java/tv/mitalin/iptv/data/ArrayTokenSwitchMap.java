/*
 * Builds a table from Gson JsonToken ordinals to case numbers for switches on token kind:
 * BEGIN_ARRAY is 1, BEGIN_OBJECT is 2, and every other token stays 0.
 */
package tv.mitalin.iptv.data;

import com.google.gson.stream.JsonToken;

public abstract class ArrayTokenSwitchMap {
    public static final int[] $SwitchMap$com$google$gson$stream$JsonToken;

    static {
        int[] mapping = new int[JsonToken.values().length];
        try {
            mapping[JsonToken.BEGIN_ARRAY.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            mapping[JsonToken.BEGIN_OBJECT.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        $SwitchMap$com$google$gson$stream$JsonToken = mapping;
    }
}
