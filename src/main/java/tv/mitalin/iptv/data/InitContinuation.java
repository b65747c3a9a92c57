/*
 * Continuation state for AccountSyncManager.syncWithRetries. It has fields for an attempt count, a
 * deadline, context, preferences, session, callback, token and manager, none of which are set
 * here. On resume it stores the value, sets the sign bit of flags and re-enters syncWithRetries
 * with nulls and itself.
 */
package tv.mitalin.iptv.data;

import android.content.Context;
import android.content.SharedPreferences;

import app.coroutines.ContextContinuation;
import app.coroutines.types.ThreeArgFunction;

public final class InitContinuation extends ContextContinuation {
    public final AccountSyncManager owner;
    public int attempt;
    public long deadline;
    public Context context;
    public SharedPreferences prefs;
    public MitalinSession session;
    public ThreeArgFunction callback;
    public String token;
    public AccountSyncManager manager;
    public int flags;
    public Object value;

    public InitContinuation(AccountSyncManager accountSyncManager2, ContextContinuation continuation) {
        super(continuation);
        this.owner = accountSyncManager2;
    }

    @Override
    public final Object invokeSuspend(Object data) {
        this.value = data;
        this.flags |= Integer.MIN_VALUE;
        return this.owner.syncWithRetries(null, null, null, this);
    }
}
