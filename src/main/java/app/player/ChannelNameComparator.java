/*
 * Orders channels by display name. Each name is looked up in ChannelNameStore for one playlist
 * using the channel's stream id and its own name, and the lower-cased results are compared.
 */
package app.player;

import app.kotlin.AppHelpers;
import java.util.Comparator;
import java.util.Locale;

import tv.mitalin.iptv.data.ChannelNameStore;
import tv.mitalin.iptv.data.model.Channel;

public final class ChannelNameComparator implements Comparator {


    public final ChannelNameStore resolver;
    public final long playlistId;

    public ChannelNameComparator(ChannelNameStore channelNameStore, long playlistId) {
        this.resolver = channelNameStore;
        this.playlistId = playlistId;
    }

    public int compare(Object first, Object second) {
        Channel channel = (Channel) first;
        String name = this.resolver.getName(this.playlistId, channel.getStreamId(), channel.getName());
        Locale locale = Locale.ROOT;
        String lowerCase = name.toLowerCase(locale);
        Channel channel2 = (Channel) second;
        String name2 = this.resolver.getName(this.playlistId, channel2.getStreamId(), channel2.getName());
        String lowerCase2 = name2.toLowerCase(locale);
        // Names that differ only in case compare as 0, so "News" and "NEWS" tie and a stable sort
        // keeps their input order.
        return kotlin.comparisons.ComparisonsKt.compareValues(lowerCase, lowerCase2);
    }
}
