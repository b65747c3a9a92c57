package app.search;

import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * The LinkedHashSet fields keep insertion order, so keys iterate in the order they were added.
 */
public final class SearchResultGroups {
   public final HashMap channelsByPlaylist;
   public final LinkedHashSet seenKeys;
   public final LinkedHashSet pinnedKeys;

   public SearchResultGroups(HashMap channelsByPlaylist, LinkedHashSet seenKeys, LinkedHashSet pinnedKeys) {
      this.channelsByPlaylist = channelsByPlaylist;
      this.seenKeys = seenKeys;
      this.pinnedKeys = pinnedKeys;
   }
}
