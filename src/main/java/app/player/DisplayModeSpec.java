/*
 * Immutable value type pairing a label resource, a resize mode and an aspect ratio, with equality
 * and hashing over all three.
 */
package app.player;

public final class DisplayModeSpec {

    public final int labelRes;
    public final int resizeMode;
    public final float aspectRatio;

    public DisplayModeSpec(int labelRes, int resizeMode, float aspectRatio) {
        this.labelRes = labelRes;
        this.resizeMode = resizeMode;
        this.aspectRatio = aspectRatio;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof DisplayModeSpec) {
            DisplayModeSpec rhs = (DisplayModeSpec) other;
            // Float.compare is used rather than ==, so two NaN ratios are equal and 0.0f differs
            // from -0.0f.
            return this.labelRes == rhs.labelRes && this.resizeMode == rhs.resizeMode && Float.compare(this.aspectRatio, rhs.aspectRatio) == 0;
        }
        return false;
    }

    public final int hashCode() {
        // Computed as (labelRes*31 + resizeMode)*31 plus the float's bits; labelRes 1, resizeMode
        // 0 and ratio 0f give 961. This stays consistent with equals, since floatToIntBits treats
        // NaN and signed zero the same way Float.compare does.
        return Float.floatToIntBits(this.aspectRatio) +
                (((this.labelRes * 31) + this.resizeMode) * 31);
    }

    public final String toString() {
        return "DisplayModeSpec(labelRes=" + this.labelRes +
                ", resizeMode=" + this.resizeMode +
                ", aspectRatio=" + this.aspectRatio + ")";
    }
}
