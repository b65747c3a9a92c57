/*
 * Continuation for AccountSyncManager.fetchRemoteState: resuming stores the incoming result, sets
 * the top bit of flags and calls fetchRemoteState again with three null arguments and this
 * continuation.
 */
package tv.mitalin.iptv.data;

public final class RepositoryFetchContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public AccountApiClient apiClient;
    public Object result;
    public int flags;
    public final AccountSyncManager manager;

    public RepositoryFetchContinuation(AccountSyncManager manager, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.manager = manager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        flags |= Integer.MIN_VALUE;
        return manager.fetchRemoteState(null, null, null, this);
    }
}
