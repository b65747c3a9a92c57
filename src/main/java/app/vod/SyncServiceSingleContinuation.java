/*
 * Saved state of a suspended fetchRawSingle call, keeping the lookup instance that the call
 * resumes on.
 */
package app.vod;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SyncServiceSingleContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final MetaLookup syncService;

    public SyncServiceSingleContinuation(MetaLookup syncService, ContinuationImpl continuation) {
        super(continuation);
        this.syncService = syncService;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        this.label |= Integer.MIN_VALUE;
        // Re-enters fetchRawSingle with a null argument; the flagged label tells it that this is a
        // resume.
        return this.syncService.fetchRawSingle(null, this);
    }
}
