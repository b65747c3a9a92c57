package app.search;

import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashSet;
import tv.mitalin.iptv.data.model.Channel;

/**
 * Groups results as lists of channels keyed by a string, plus two key sets named seen and pinned
 * that keep insertion order. The collections passed in are stored as they are, so callers share
 * them.
 */
public final class SearchResultGroups {
   public final HashMap<String, List<Channel>> channelsByPlaylist;
   public final LinkedHashSet<String> seenKeys;
   public final LinkedHashSet<String> pinnedKeys;

   public SearchResultGroups(HashMap<String, List<Channel>> channelsByPlaylist, LinkedHashSet<String> seenKeys, LinkedHashSet<String> pinnedKeys) {
      this.channelsByPlaylist = channelsByPlaylist;
      this.seenKeys = seenKeys;
      this.pinnedKeys = pinnedKeys;
   }
}
