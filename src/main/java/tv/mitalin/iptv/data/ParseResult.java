package tv.mitalin.iptv.data;

import androidx.media3.common.h_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Value holder for parsed channels, categories and EPG URLs; equality compares list contents.
 */
public final class ParseResult {
    public final ArrayList channels;
    public final ArrayList categories;
    public final List epgUrls;

    public ParseResult(ArrayList channels, ArrayList categories, List epgUrls) {
        this.channels = channels;
        this.categories = categories;
        this.epgUrls = epgUrls;
    }

    @Override
    public String toString() {
        return h_2.k(new StringBuilder("ParseResult(channels=").append(this.channels).append(", categories=").append(this.categories).append(", epgUrls="), this.epgUrls, ")");
    }

    @Override
    public int hashCode() {
        // All three lists must be non-null, since hashCode and equals call into them.
        return (this.channels.hashCode() * 31 + this.categories.hashCode()) * 31 + this.epgUrls.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            return obj instanceof ParseResult && this.channels.equals(((ParseResult) obj).channels) && this.categories.equals(((ParseResult) obj).categories) && this.epgUrls.equals(((ParseResult) obj).epgUrls);
        }
        return true;
    }
}
