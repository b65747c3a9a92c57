/*
 * Resumes HistoryWriter.awaitJob, keeping the last resumed value and a step number whose sign bit
 * marks the resumption.
 */
package tv.mitalin.iptv.data;

import T0.ContinuationImpl;

public final class SyncCoordinatorContinuation extends ContinuationImpl {
    public Object result;
    public int state;
    public final HistoryWriter coordinator;

    public SyncCoordinatorContinuation(HistoryWriter historyWriter, ContinuationImpl continuation) {
        super(continuation);
        this.coordinator = historyWriter;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        // awaitJob gets only this frame, so no other state has to be saved here.
        return this.coordinator.awaitJob(this);
    }
}
