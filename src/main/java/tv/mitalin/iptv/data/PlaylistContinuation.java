/*
 * Continuation state for ChannelCache.downloadChannels. Its fields hold a cache, an Xtream client,
 * a name, a playlist entity and a tag. On resume it stores the value, sets the sign bit of flags
 * and re-enters downloadChannels with nulls and itself.
 */
package tv.mitalin.iptv.data;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import tv.mitalin.iptv.data.db.PlaylistEntity;

public final class PlaylistContinuation extends ContinuationImpl {
    public ChannelCache cache;
    public XtreamClient client;
    public String name;
    public PlaylistEntity entity;
    public String tag;
    public int flags;
    public Object value;
    public final ChannelCache owner;

    public PlaylistContinuation(ChannelCache channelCache, ContinuationImpl continuation) {
        super(continuation);
        this.owner = channelCache;
    }

    @Override
    public final Object invokeSuspend(Object data) {
        this.value = data;
        this.flags |= Integer.MIN_VALUE;
        return this.owner.downloadChannels(null, null, this);
    }
}
