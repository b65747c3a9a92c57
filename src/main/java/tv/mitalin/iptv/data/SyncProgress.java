/*
 * Reports sync progress as an afterId cursor, a completion flag and a removed count, with equals,
 * hashCode and toString built from all three fields.
 */
package tv.mitalin.iptv.data;

public final class SyncProgress {
    public final long afterId;
    public final boolean complete;
    public final int removed;

    public SyncProgress(long after_id, boolean complete, int removed) {
        this.afterId = after_id;
        this.complete = complete;
        this.removed = removed;
    }

    @Override
    public int hashCode() {
        // Booleans hash as 1231 or 1237, as Boolean.hashCode does. For afterId 0, complete true
        // and removed 2, this gives 1231*31+2 = 38163.
        int iHashCode = (Long.hashCode(this.afterId) * 31) + (this.complete ? 1231 : 1237);
        return (iHashCode * 31) + this.removed;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SyncProgress)) {
            return false;
        }
        SyncProgress syncProgress = (SyncProgress) other;
        return this.afterId == syncProgress.afterId && this.complete == syncProgress.complete && this.removed == syncProgress.removed;
    }

    @Override
    public String toString() {
        // The text is labelled Progress rather than SyncProgress.
        return "Progress(afterId=" + this.afterId + ", complete=" + this.complete + ", removed=" + this.removed + ")";
    }
}
