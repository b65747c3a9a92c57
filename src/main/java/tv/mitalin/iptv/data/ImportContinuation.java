/*
 * Continuation state for AccountSyncManager.importAccountData. Its fields hold the removed and
 * added JSON arrays, playlist, profile, name, snapshot, context and store, and none of them are
 * set here. On resume it records the value, sets the sign bit of flags and re-enters
 * importAccountData with null arguments, false and itself.
 */
package tv.mitalin.iptv.data;

import android.content.Context;

import com.google.gson.JsonArray;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ImportContinuation extends ContinuationImpl {
    public final AccountSyncManager owner;
    public JsonArray removed;
    public JsonArray added;
    public Object playlist;
    public Object profile;
    public String name;
    public Object snapshot;
    public Context context;
    public AccountSyncStore store;
    public int flags;
    public Object value;

    public ImportContinuation(AccountSyncManager accountSyncManager, ContinuationImpl continuation) {
        super(continuation);
        this.owner = accountSyncManager;
    }

    @Override
    public final Object invokeSuspend(Object data) {
        this.value = data;
        this.flags |= Integer.MIN_VALUE;
        return this.owner.importAccountData(null, null, null, null, null, null, false, null, null, this);
    }
}
