/*
 * Continuation state for ChannelCache.getCategories. On resume it records the value, sets the sign
 * bit of flags and calls getCategories again with null, false and itself.
 */
package tv.mitalin.iptv.data;

import app.coroutines.ContextContinuation;

public final class ToggleContinuation extends ContextContinuation {
    public Object value;
    public int flags;
    public final ChannelCache owner;

    public ToggleContinuation(ChannelCache channelCache, ContextContinuation continuation) {
        super(continuation);
        this.owner = channelCache;
    }

    @Override
    public final Object invokeSuspend(Object data) {
        this.value = data;
        this.flags |= Integer.MIN_VALUE;
        return this.owner.getCategories(null, false, this);
    }
}
