/*
 * Suspended state for O.v_2.i, keeping one long and one int between resumptions. invokeSuspend
 * stores the resumed value, sets the sign bit of label and calls i again with zeros and this
 * object.
 */
package tv.mitalin.iptv.data;

public final class PollingContinuation extends T0.c_2 {
    public long J$0;
    public int I$0;
    public int label;
    public Object result;
    public final O.v_2 this$0;

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.i(0L, 0, this);
    }

    public PollingContinuation(O.v_2 owner, T0.c_2 continuation) {
        super(continuation);
        this.this$0 = owner;
    }
}
