/*
 * Fills, once at class load, an int table indexed by JsonToken ordinal so that a switch can branch
 * on tokens: BEGIN_OBJECT maps to 1, BEGIN_ARRAY to 2 and every other token to 0.
 */
package tv.mitalin.iptv.data;

import com.google.gson.stream.JsonToken;

// Ordinal switch tables for JsonToken and TableFormat.
public abstract class GsonTokenSwitchMap {
    public static final int[] $SwitchMap$com$google$gson$stream$JsonToken;

    static {
        int[] iArr = new int[JsonToken.values().length];
        // Each entry sits in its own try, so a constant missing at run time (NoSuchFieldError)
        // leaves its slot at 0 rather than failing class initialization.
        try {
            iArr[JsonToken.BEGIN_OBJECT.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr[JsonToken.BEGIN_ARRAY.ordinal()] = 2;
        } catch (NoSuchFieldError unused2) {
        }
        $SwitchMap$com$google$gson$stream$JsonToken = iArr;
        // Sized by the number of TableFormat constants and filled at fixed positions 0, 1 and 2
        // with the values 1, 2 and 3.
        int[] formatArr = new int[TableFormat.values().length];
        try {
            formatArr[0] = 1;
        } catch (NoSuchFieldError unused3) {
        }
        try {
            TableFormat format = TableFormat.SIMPLE_TABLE;
            formatArr[1] = 2;
        } catch (NoSuchFieldError unused4) {
        }
        try {
            TableFormat format = TableFormat.SIMPLE_TABLE;
            formatArr[2] = 3;
        } catch (NoSuchFieldError unused5) {
        }
    }
}
