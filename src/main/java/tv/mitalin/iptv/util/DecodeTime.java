/*
 * An immutable holder for an offset, a scale, a value and a wide flag. equals, hashCode and
 * toString each cover all four fields.
 */
package tv.mitalin.iptv.util;

public final class DecodeTime {
    public final int offset;
    public final long scale;
    public final long value;
    public final boolean wide;

    /**
     * The constructor takes its arguments in a different order from the field declarations: value
     * comes first, then offset, scale and wide.
     */
    public DecodeTime(long value, int offset, long scale, boolean wide) {
        this.offset = offset;
        this.wide = wide;
        this.value = value;
        this.scale = scale;
    }

    @Override
    public final int hashCode() {
        // The hash folds the fields in the order offset, wide, value, scale with multiplier 31.
        // Any field added to equals must be added here as well.
        return (((((Integer.hashCode(this.offset) * 31) + Boolean.hashCode(this.wide)) * 31) + Long.hashCode(this.value)) * 31) + Long.hashCode(this.scale);
    }

    @Override
    public final String toString() {
        return "DecodeTime(offset=" + this.offset + ", wide=" + this.wide + ", value=" + this.value + ", scale=" + this.scale + ')';
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DecodeTime)) {
            return false;
        }
        DecodeTime decodeTime = (DecodeTime) other;
        return this.offset == decodeTime.offset && this.wide == decodeTime.wide && this.value == decodeTime.value && this.scale == decodeTime.scale;
    }
}
