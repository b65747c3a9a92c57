/*
 * Builds a JsonToken ordinal table for switches on token kind: BEGIN_OBJECT is 1, BEGIN_ARRAY 2,
 * NUMBER 3 and STRING 4, and any other token stays 0.
 */
package tv.mitalin.iptv.data;

import com.google.gson.stream.JsonToken;

public abstract class ObjectTokenSwitchMap {
    public static final int[] $SwitchMap$com$google$gson$stream$JsonToken;

    static {
        int[] mapping = new int[JsonToken.values().length];
        // Each entry has its own try. A constant missing from the JsonToken class loaded at run
        // time then leaves only its slot at 0 instead of stopping class initialization.
        try {
            mapping[JsonToken.BEGIN_OBJECT.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            mapping[JsonToken.BEGIN_ARRAY.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            mapping[JsonToken.NUMBER.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            mapping[JsonToken.STRING.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {}
        $SwitchMap$com$google$gson$stream$JsonToken = mapping;
    }
}
