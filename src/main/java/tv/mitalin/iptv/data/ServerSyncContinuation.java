/*
 * Continuation state for AccountSyncManager.syncWithServer, with fields for a mutex, a state and a
 * key. On resume it stores the result, sets the sign bit of flags and re-enters syncWithServer
 * with nulls and itself.
 */
package tv.mitalin.iptv.data;

import app.coroutines.ContextContinuation;
import sync.Mutex;

public final class ServerSyncContinuation extends ContextContinuation {
    public Object result;
    public Mutex mutex;
    public Object state;
    public String key;
    public int flags;
    public final AccountSyncManager owner;

    public ServerSyncContinuation(AccountSyncManager accountSyncManager, ContextContinuation continuation) {
        super(continuation);
        this.owner = accountSyncManager;
    }

    @Override
    public final Object invokeSuspend(Object data) {
        this.result = data;
        this.flags |= Integer.MIN_VALUE;
        return this.owner.syncWithServer(null, null, this);
    }
}
