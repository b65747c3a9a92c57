/*
 * Suspended state for ChannelCache.getChannelsByIds, with one object kept between resumptions.
 * invokeSuspend records the resumed value, sets the sign bit of label and calls getChannelsByIds
 * again with null, null, false and this object.
 */
package tv.mitalin.iptv.data;

public final class GetChannelsByIdsContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object L$0;
    public int label;
    public Object result;
    public final ChannelCache this$0;

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.getChannelsByIds(null, null, false, this);
    }

    public GetChannelsByIdsContinuation(ChannelCache channelCache, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = channelCache;
    }
}
