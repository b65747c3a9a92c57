/*
 * Continuation for ChannelKeyUtils.fetch: on resume it stores the incoming value in result, sets
 * the sign bit of label and calls fetch again with itself.
 */
package app.playlist;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class FetchContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final ChannelKeyUtils this$0;

    public FetchContinuation(ChannelKeyUtils repository, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = repository;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.fetch(this);
    }
}
