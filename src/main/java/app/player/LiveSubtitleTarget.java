/*
 * Value type naming one track by its group index and its index within that group, with field-wise
 * equality and hashing.
 */
package app.player;

import app.ui.LayoutFactory;

public final class LiveSubtitleTarget {
    public final int groupIndex;
    public final int trackIndex;

    public LiveSubtitleTarget(int groupIndex, int trackIndex) {
        this.groupIndex = groupIndex;
        this.trackIndex = trackIndex;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Only instances of this class can be equal, so a SubtitleTrackRef with the same indexes
        // is never equal to it.
        if (!(obj instanceof LiveSubtitleTarget)) {
            return false;
        }
        LiveSubtitleTarget liveSubtitleTarget = (LiveSubtitleTarget) obj;
        return this.groupIndex == liveSubtitleTarget.groupIndex && this.trackIndex == liveSubtitleTarget.trackIndex;
    }

    public int hashCode() {
        // Computed as groupIndex*31 + trackIndex; (2, 3) gives 65. Equal pairs always hash alike,
        // but (0, 31) and (1, 0) collide as well.
        return (this.groupIndex * 31) + this.trackIndex;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("LiveSubtitleTarget(groupIndex=");
        sb.append(this.groupIndex);
        sb.append(", trackIndex=");
        return LayoutFactory.appendIntAndBuild(sb, this.trackIndex, ")");
    }
}
