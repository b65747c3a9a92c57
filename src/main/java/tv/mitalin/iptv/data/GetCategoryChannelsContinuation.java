/*
 * Holds the suspended state of ChannelCache.getCategoryChannels between resumptions: the cache, a
 * PlaylistEntity, a string, an ArrayList and two longs. invokeSuspend stores the resumed value,
 * sets the sign bit of label and calls getCategoryChannels again with null arguments and this
 * object.
 */
package tv.mitalin.iptv.data;

import java.util.ArrayList;

import tv.mitalin.iptv.data.db.PlaylistEntity;

public final class GetCategoryChannelsContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public ChannelCache L$0;
    public PlaylistEntity L$1;
    public String L$2;
    public ArrayList L$3;
    public long J$0;
    public long J$1;
    public int label;
    public Object result;
    public final ChannelCache this$0;

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.getCategoryChannels(null, null, this);
    }

    public GetCategoryChannelsContinuation(ChannelCache channelCache, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = channelCache;
    }
}
