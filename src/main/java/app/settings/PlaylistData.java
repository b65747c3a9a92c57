/*
 * Value holder for a playlist's channels, category order, category names, per-group channel maps
 * and name overrides, with equality, hashing and text form computed over all five fields.
 */
package app.settings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Channels of a playlist with their categories and name overrides. */
public final class PlaylistData {
    /**
     * Category order as the caller gives it; equals compares this list position by position.
     */
    public final List orderedCats;
    /**
     * A LinkedHashMap keeps insertion order for iteration, but map equality ignores that order.
     */
    public final LinkedHashMap catNameById;
    public final LinkedHashMap channelsByGroup;
    public final ArrayList channels;
    public final Map nameOverrides;

    public PlaylistData(
            ArrayList channels,
            List orderedCats,
            LinkedHashMap catNameById,
            LinkedHashMap channelsByGroup,
            Map nameOverrides) {
        this.channels = channels;
        this.orderedCats = orderedCats;
        this.catNameById = catNameById;
        this.channelsByGroup = channelsByGroup;
        this.nameOverrides = nameOverrides;
    }

    /**
     * Two instances are equal when all five collections are equal; every field must be non-null,
     * or this throws NullPointerException.
     */
    @Override public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof PlaylistData)) return false;
        PlaylistData d = (PlaylistData) obj;
        return this.channels.equals(d.channels) && this.orderedCats.equals(d.orderedCats) && this.catNameById.equals(d.catNameById) && this.channelsByGroup.equals(d.channelsByGroup) && this.nameOverrides.equals(d.nameOverrides);
    }
    @Override public final int hashCode() {
        // Combines the five hashes with factor 31, so field hashes 1, 2, 3, 4, 5 give
        // ((((1*31+2)*31+3)*31+4)*31+5) = 986115, and int overflow simply wraps.
        int h = this.channels.hashCode();
        h = h * 31 + this.orderedCats.hashCode();
        h = h * 31 + this.catNameById.hashCode();
        h = h * 31 + this.channelsByGroup.hashCode();
        h = h * 31 + this.nameOverrides.hashCode();
        return h;
    }
    @Override public final String toString() {
        return "PlaylistData(channels=" + this.channels + ", orderedCats=" + this.orderedCats + ", catNameById=" + this.catNameById + ", channelsByGroup=" + this.channelsByGroup + ", nameOverrides=" + this.nameOverrides + ")";
    }
}
