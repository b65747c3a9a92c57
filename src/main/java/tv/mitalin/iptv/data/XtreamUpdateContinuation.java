/*
 * Resumes XtreamClient.getSeriesCategories. owner is the fixed client called back, and repository
 * is a separate mutable slot.
 */
package tv.mitalin.iptv.data;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class XtreamUpdateContinuation extends ContinuationImpl {
    public XtreamClient repository;
    public Object result;
    public int state;
    public final XtreamClient owner;

    public XtreamUpdateContinuation(XtreamClient xtreamClient, ContinuationImpl continuation) {
        super(continuation);
        this.owner = xtreamClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Lower bits keep the step to continue from, and the sign bit flags the resume.
        this.state |= Integer.MIN_VALUE;
        return this.owner.getSeriesCategories(this);
    }
}
