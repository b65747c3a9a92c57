package app.search;

import java.util.HashMap;

/**
 * Holds two HashMaps, named byId and byName, as passed in, without copying them.
 */
public final class PlaylistMaps {
   public final HashMap byId;
   public final HashMap byName;

   public PlaylistMaps(HashMap byId, HashMap byName) {
      this.byId = byId;
      this.byName = byName;
   }
}
