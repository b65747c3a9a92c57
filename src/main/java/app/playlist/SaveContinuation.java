/*
 * Continuation for ChannelKeyUtils.save. On resume it records the value, sets the sign bit of
 * label and calls save on this$0 with null, false and itself.
 */
package app.playlist;

import java.util.Map;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SaveContinuation extends ContinuationImpl {
    public ChannelKeyUtils L$0;
    /**
     * L$1 is a boxed Long and may hold null. Z$0 and Z$1 are primitive booleans that read false
     * until set.
     */
    public Long L$1;
    public Object L$2;
    public Map L$3;
    public Object L$4;
    public Object L$5;
    public Object L$6;
    public Object L$7;
    public boolean Z$0;
    public boolean Z$1;
    public Object result;
    public int label;
    public final ChannelKeyUtils this$0;

    public SaveContinuation(ChannelKeyUtils repository, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = repository;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.save(null, false, this);
    }
}
