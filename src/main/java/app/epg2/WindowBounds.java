/*
 * Immutable value holding a time window's start and end in Unix time plus a past-hours count, with
 * equality, hashing and text form over all three fields.
 */
package app.epg2;

import app.ui.LayoutFactory;

public final class WindowBounds {
    public final long startUnix;
    public final long endUnix;
    public final int pastHoursBack;

    public WindowBounds(long startUnix, long endUnix, int pastHoursBack) {
        this.startUnix = startUnix;
        this.endUnix = endUnix;
        this.pastHoursBack = pastHoursBack;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof WindowBounds)) {
            return false;
        }
        WindowBounds data = (WindowBounds) other;
        if (this.startUnix != data.startUnix) {
            return false;
        }
        if (this.endUnix != data.endUnix) {
            return false;
        }
        return this.pastHoursBack == data.pastHoursBack;
    }

    @Override
    public final int hashCode() {
        long start = this.startUnix;
        // Each long is folded to an int by XORing its high and low halves, as Long.hashCode does,
        // before being combined with the multiplier 31.
        int hash = ((int) (start ^ (start >>> 32))) * 31;
        long end = this.endUnix;
        // For example, start 1, end 2 and pastHoursBack 3 give 1 times 31 = 31, then (2 + 31)
        // times 31 = 1023, plus 3 = 1026.
        return ((((int) ((end >>> 32) ^ end)) + hash) * 31) + this.pastHoursBack;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("WindowBounds(startUnix=");
        sb.append(this.startUnix);
        sb.append(", endUnix=");
        sb.append(this.endUnix);
        sb.append(", pastHoursBack=");
        return LayoutFactory.finishWith(sb, this.pastHoursBack, ")");
    }
}
