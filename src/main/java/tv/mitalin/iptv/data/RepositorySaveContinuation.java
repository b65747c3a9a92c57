/*
 * Continuation for AccountSyncManager.saveAccountState: resuming stores the incoming result, sets
 * the top bit of flags and calls saveAccountState again with two null arguments and this
 * continuation.
 */
package tv.mitalin.iptv.data;

public final class RepositorySaveContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object state;
    public String key;
    public s1.g_2 mutex;
    public long version;
    public Object result;
    public int flags;
    public final AccountSyncManager manager;

    public RepositorySaveContinuation(AccountSyncManager manager, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.manager = manager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        flags |= Integer.MIN_VALUE;
        return manager.saveAccountState(null, null, this);
    }
}
