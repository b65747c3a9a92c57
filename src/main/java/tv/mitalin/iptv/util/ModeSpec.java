/*
 * An immutable value describing a display mode by id, width, height and refresh rate. equals,
 * hashCode and toString work field by field.
 */
package tv.mitalin.iptv.util;

public final class ModeSpec {
    public final int modeId;
    public final int width;
    public final int height;
    public final float refreshRate;

    public ModeSpec(int modeId, int width, int height, float refreshRate) {
        this.modeId = modeId;
        this.width = width;
        this.height = height;
        this.refreshRate = refreshRate;
    }

    @Override
    public final int hashCode() {
        // Fields are folded with multiplier 31 in declaration order. Float.hashCode stays
        // consistent with the Float.compare check in equals.
        return (((((Integer.hashCode(this.modeId) * 31) + Integer.hashCode(this.width)) * 31) + Integer.hashCode(this.height)) * 31) + Float.hashCode(this.refreshRate);
    }

    @Override
    public final String toString() {
        return "ModeSpec(modeId=" + this.modeId + ", width=" + this.width + ", height=" + this.height + ", refreshRate=" + this.refreshRate + ")";
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ModeSpec)) {
            return false;
        }
        ModeSpec modeSpec = (ModeSpec) other;
        // refreshRate is compared with Float.compare rather than ==. As a result NaN equals NaN
        // and 0.0f differs from -0.0f, which matches how Float.hashCode treats those values.
        return this.modeId == modeSpec.modeId && this.width == modeSpec.width && this.height == modeSpec.height && Float.compare(this.refreshRate, modeSpec.refreshRate) == 0;
    }
}
