/*
 * Suspended state for ChannelCache.getChannel, with one int kept between resumptions.
 * invokeSuspend records the resumed value, sets the sign bit of label and calls getChannel again
 * with null, zero, false and this object.
 */
package tv.mitalin.iptv.data;

public final class GetChannelContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public int I$0;
    public int label;
    public Object result;
    public final ChannelCache this$0;

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.getChannel(null, 0, false, this);
    }

    public GetChannelContinuation(ChannelCache channelCache, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = channelCache;
    }
}
