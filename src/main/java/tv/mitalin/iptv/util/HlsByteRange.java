/*
 * Value type for an HLS byte range, a length and a starting offset, with equality over both
 * fields.
 */
package tv.mitalin.iptv.util;

public final class HlsByteRange {
    public final long length;
    public final long offset;

    public HlsByteRange(long length, long offset) {
        this.length = length;
        this.offset = offset;
    }

    @Override
    public final int hashCode() {
        long length = this.length;
        long offset = this.offset;
        // Hashes each long the way Long.hashCode does, by folding its high 32 bits into the low
        // ones, and combines them as length hash * 31 + offset hash; both fields are the ones
        // equals compares.
        return ((int) (length ^ (length >>> 32))) * 31 + ((int) ((offset >>> 32) ^ offset));
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("HlsByteRange(length=");
        sb.append(this.length);
        sb.append(", offset=");
        return sb.append(this.offset).append(")").toString();
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HlsByteRange)) {
            return false;
        }
        HlsByteRange other = (HlsByteRange) obj;
        return this.length == other.length && this.offset == other.offset;
    }
}
