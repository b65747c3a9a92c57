/*
 * Suspended state for ChannelCache.getChannelsOrFetch, with no saved locals. invokeSuspend records
 * the resumed value, sets the sign bit of label and calls getChannelsOrFetch again with null and
 * this object.
 */
package tv.mitalin.iptv.data;

public final class GetChannelsOrFetchContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public int label;
    public Object result;
    public final ChannelCache this$0;

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.getChannelsOrFetch(null, this);
    }

    public GetChannelsOrFetchContinuation(ChannelCache channelCache, kotlin.coroutines.Continuation continuation) {
        super(continuation);
        this.this$0 = channelCache;
    }
}
