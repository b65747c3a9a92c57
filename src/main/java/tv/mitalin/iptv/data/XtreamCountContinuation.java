/*
 * Resumes XtreamClient.getSeriesEpisodes, keeping a saved offset, the resume value and a step
 * number.
 */
package tv.mitalin.iptv.data;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class XtreamCountContinuation extends ContinuationImpl {
    public int offset;
    public Object result;
    public int state;
    public final XtreamClient repository;

    public XtreamCountContinuation(XtreamClient xtreamClient, ContinuationImpl continuation) {
        super(continuation);
        this.repository = xtreamClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        // Passes 0 for the int argument; offset is kept in this object's field across suspensions.
        return this.repository.getSeriesEpisodes(0, this);
    }
}
