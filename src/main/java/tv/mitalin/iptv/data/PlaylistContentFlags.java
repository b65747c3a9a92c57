/*
 * Immutable pair of live and vod flags, compared by value and printed in a readable form.
 */
package tv.mitalin.iptv.data;

public final class PlaylistContentFlags {
    public final boolean live;
    public final boolean vod;

    @Override
    public final int hashCode() {
        int i;
        // Uses 1231 for true and 1237 for false, the same values Boolean.hashCode uses, and
        // combines them as live*31 + vod; for example, live true and vod false gives 1231*31 +
        // 1237 = 39398.
        int i2 = 1237;
        if (this.live) {
            i = 1231;
        } else {
            i = 1237;
        }
        int i3 = i * 31;
        if (this.vod) {
            i2 = 1231;
        }
        return i3 + i2;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Only another PlaylistContentFlags can be equal; null also fails this instanceof check.
        if (!(obj instanceof PlaylistContentFlags)) {
            return false;
        }
        PlaylistContentFlags playlistContentFlags = (PlaylistContentFlags) obj;
        return this.live == playlistContentFlags.live && this.vod == playlistContentFlags.vod;
    }

    @Override
    public final String toString() {
        return "PlaylistContentFlags(live=" + this.live + ", vod=" + this.vod + ")";
    }

    public PlaylistContentFlags(boolean z, boolean z2) {
        this.live = z;
        this.vod = z2;
    }
}
