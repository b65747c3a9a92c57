/*
 * Maps JsonToken ordinals to case numbers for reading values: NULL is 1, STRING 2, NUMBER 3,
 * BOOLEAN 4 and BEGIN_ARRAY 5. BEGIN_OBJECT and the other tokens stay 0.
 */
package tv.mitalin.iptv.data;

import com.google.gson.stream.JsonToken;

public abstract class ValueTokenSwitchMap {
    public static final int[] $SwitchMap$com$google$gson$stream$JsonToken;

    static {
        // Sized from values(), so every ordinal has a slot whether mapped or not.
        int[] mapping = new int[JsonToken.values().length];
        try {
            mapping[JsonToken.NULL.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            mapping[JsonToken.STRING.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            mapping[JsonToken.NUMBER.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            mapping[JsonToken.BOOLEAN.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {}
        try {
            mapping[JsonToken.BEGIN_ARRAY.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {}
        $SwitchMap$com$google$gson$stream$JsonToken = mapping;
    }
}
