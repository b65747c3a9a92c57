/*
 * Continuation for process(), resumed by calling process again on the repository with itself.
 */
package app.playlist;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ProcessContinuation extends ContinuationImpl {
    public ChannelKeyUtils L$0;
    public Object result;
    public int label;
    public final ChannelKeyUtils this$0;

    public ProcessContinuation(ChannelKeyUtils repository, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = repository;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // OR-ing in Integer.MIN_VALUE sets only the sign bit, so a label of 1 becomes -2147483647
        // and masking with Integer.MAX_VALUE gives 1 back.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.process(this);
    }
}
