package app.search;

import java.util.List;

/**
 * Mutable holder for one playlist's lists and flags; the constructor sets only playlistId, so the
 * lists start null and the flags false.
 */
public final class PlaylistFilterState {
   public List channels;
   public List favorites;
   public List hidden;
   public boolean hasChanges;
   public final long playlistId;
   public List pending;
   public boolean loaded;

   public PlaylistFilterState(long playlistId) {
      this.playlistId = playlistId;
   }
}
