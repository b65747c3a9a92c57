/*
 * Continuation for LazyEpgState.hasEpgForChannel: resuming stores the incoming result, sets the
 * top bit of flags and calls hasEpgForChannel again with two null arguments and this continuation.
 */
package tv.mitalin.iptv.data;

public final class StoreContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int flags;
    public final LazyEpgState lazyState;

    public StoreContinuation(LazyEpgState lazyState, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.lazyState = lazyState;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        flags |= Integer.MIN_VALUE;
        return lazyState.hasEpgForChannel(null, null, this);
    }
}
