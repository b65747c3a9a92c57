package tv.mitalin.iptv.data;

/**
 * Frame that re-enters hasEpgForChannel. The flags and result fields keep state between
 * suspensions.
 */
public final class StoreContinuation extends T0.c_2 {
    public Object result;
    public int flags;
    public final LazyEpgState lazyState;

    public StoreContinuation(LazyEpgState lazyState, T0.c_2 continuation) {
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
