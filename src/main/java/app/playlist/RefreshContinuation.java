/*
 * Continuation for the static ChannelKeyUtils.refresh, re-entered with the repository, null and
 * itself on each resume.
 */
package app.playlist;

import java.util.List;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RefreshContinuation extends ContinuationImpl {
    /**
     * L$0 is a raw List left null here.
     */
    public List L$0;
    public Object result;
    public int label;
    public final ChannelKeyUtils this$0;

    public RefreshContinuation(ChannelKeyUtils repository, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = repository;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return ChannelKeyUtils.refresh(this.this$0, null, this);
    }
}
