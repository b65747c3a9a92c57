/*
 * Resumes XtreamClient.getLiveCategories. owner is the fixed client called back, and repository is
 * a separate mutable slot.
 */
package tv.mitalin.iptv.data;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class XtreamQueryContinuation extends ContinuationImpl {
    public XtreamClient repository;
    public Object result;
    public int state;
    public final XtreamClient owner;

    public XtreamQueryContinuation(XtreamClient xtreamClient, ContinuationImpl continuation) {
        super(continuation);
        this.owner = xtreamClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) throws XtreamClient$XtreamException {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        // XtreamClient$XtreamException from getLiveCategories is declared, so it reaches the
        // resumer unchanged.
        return this.owner.getLiveCategories(this);
    }
}
