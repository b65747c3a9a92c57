/*
 * Carries the channels, categories and epgUrls of one parse in final fields; equals, hashCode and
 * toString all use the three lists.
 */
package tv.mitalin.iptv.data;

import java.util.ArrayList;
import tv.mitalin.iptv.data.model.Category;
import tv.mitalin.iptv.data.model.Channel;
import java.util.List;

public final class ParseResult {
    public final ArrayList<Channel> channels;
    public final ArrayList<Category> categories;
    public final List<String> epgUrls;

    /**
     * The lists are stored as given, not copied, so later changes to them show through. They must
     * be non-null, since hashCode and equals call methods on each.
     */
    public ParseResult(ArrayList<Channel> channels, ArrayList<Category> categories, List<String> epgUrls) {
        this.channels = channels;
        this.categories = categories;
        this.epgUrls = epgUrls;
    }

    @Override
    public String toString() {
        return "ParseResult(channels=" + this.channels + ", categories=" + this.categories + ", epgUrls=" + this.epgUrls + ")";
    }

    @Override
    public int hashCode() {
        // Combines the list hashes in field order with multiplier 31: hashes 1, 2 and 3 give
        // (1*31+2)*31+3 = 1026.
        return (this.channels.hashCode() * 31 + this.categories.hashCode()) * 31 + this.epgUrls.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            // List equality follows element order, so two results with the same channels in a
            // different order are unequal.
            return obj instanceof ParseResult && this.channels.equals(((ParseResult) obj).channels) && this.categories.equals(((ParseResult) obj).categories) && this.epgUrls.equals(((ParseResult) obj).epgUrls);
        }
        return true;
    }
}
