package app.player;

import app.ui.LayoutFactory;

/**
 * Has the same fields as LiveSubtitleTarget, but the type check stops instances of the two classes
 * from ever comparing equal.
 */
public final class SubtitleTrackRef {
    public final int groupIndex;
    public final int trackIndex;

    public SubtitleTrackRef(int groupIndex, int trackIndex) {
        this.groupIndex = groupIndex;
        this.trackIndex = trackIndex;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SubtitleTrackRef)) {
            return false;
        }
        SubtitleTrackRef subtitleTrackRef = (SubtitleTrackRef) obj;
        return this.groupIndex == subtitleTrackRef.groupIndex && this.trackIndex == subtitleTrackRef.trackIndex;
    }

    public int hashCode() {
        // For example, groupIndex 1 and trackIndex 4 give 1*31+4 = 35.
        return (this.groupIndex * 31) + this.trackIndex;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("SubtitleTrackRef(groupIndex=");
        sb.append(this.groupIndex);
        sb.append(", trackIndex=");
        return LayoutFactory.appendIntAndBuild(sb, this.trackIndex, ")");
    }
}
