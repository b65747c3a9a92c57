/*
 * Value holder pairing a playlist entity with its allowed categories and filtered channel list.
 * equals and hashCode both use all three fields, so instances with equal contents act as the same
 * map key. Every field must be non-null, since equals and hashCode call methods on them.
 */
package app.epg2;

import java.util.ArrayList;

import tv.mitalin.iptv.data.db.PlaylistEntity;

public final class PreparedPlaylistData {
    public final PlaylistEntity playlist;
    public final ArrayList allowedCategories;
    public final ArrayList filteredChannels;

    public PreparedPlaylistData(PlaylistEntity items, ArrayList allowed, ArrayList filtered) {
        this.playlist = items;
        this.allowedCategories = allowed;
        this.filteredChannels = filtered;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof PreparedPlaylistData)) {
            return false;
        } else {
            PreparedPlaylistData other = (PreparedPlaylistData) obj;
            return this.playlist.equals(other.playlist) && this.allowedCategories.equals(other.allowedCategories) && this.filteredChannels.equals(other.filteredChannels);
        }
    }

    @Override
    public final int hashCode() {
        // Playlist hash times 31 squared, plus the categories hash times 31, plus the channels
        // hash.
        return (((this.playlist.hashCode() * 31) + this.allowedCategories.hashCode()) * 31) + this.filteredChannels.hashCode();
    }

    @Override
    public final String toString() {
        return "PreparedPlaylistData(pl=" + this.playlist + ", allowedCats=" + this.allowedCategories + ", filteredPlChannels=" + this.filteredChannels+")";
    }
}
