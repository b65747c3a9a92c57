/*
 * Continuation for a suspended call of the instance method loadHomeRows on VodBrowseActivity, with
 * fields for item and row lists, a HashSet named seen, a long, state and result. On resume it
 * stores the value, sets the top bit of state, and calls loadHomeRows with null and itself.
 */
package app.vod;

import java.util.ArrayList;
import java.util.HashSet;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import tv.mitalin.iptv.ui.vod.VodBrowseActivity;

public final class VodBrowseContinuation2 extends ContinuationImpl {
    public VodBrowseActivity originActivity;
    public ArrayList items;
    public ArrayList rows;
    public long rawHome;
    public Object result;
    public HashSet seen;
    public int state;
    public final VodBrowseActivity this$0;

    public VodBrowseContinuation2(VodBrowseActivity vodBrowseActivity, ContinuationImpl funkContinuation) {
        super(funkContinuation);
        this.this$0 = vodBrowseActivity;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.this$0.loadHomeRows(null, this);
    }
}
