/*
 * Continuation for a suspended call of VodDetailActivity.loadDetails, with two activity fields,
 * state and result. On resume it records the value, sets the top bit of state, and calls
 * loadDetails with null and itself.
 */
package app.vod;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import tv.mitalin.iptv.ui.vod.VodDetailActivity;

public final class VodDetailContinuation2 extends ContinuationImpl {
    public VodDetailActivity originActivity;
    public VodDetailActivity activity;
    public Object result;
    public int state;
    public final VodDetailActivity this$0;

    public VodDetailContinuation2(VodDetailActivity vodDetailActivity, ContinuationImpl funkContinuation) {
        super(funkContinuation);
        this.this$0 = vodDetailActivity;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return VodDetailActivity.loadDetails(this.this$0, null, this);
    }
}
