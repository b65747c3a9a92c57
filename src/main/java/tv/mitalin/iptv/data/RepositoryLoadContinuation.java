/*
 * Continuation for AccountSyncManager.syncAccount: resuming stores the incoming result, sets the
 * top bit of flags and calls syncAccount again with three null arguments and this continuation.
 */
package tv.mitalin.iptv.data;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class RepositoryLoadContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    /**
     * These public fields are not written in this class; only result and flags change here, and
     * manager stays fixed.
     */
    public AccountSyncManager syncManager;
    public Context context;
    public WebConfig config;
    public Map playlistMap;
    public Map settingsMap;
    public Map groupMap;
    public Set keys;
    public LinkedHashMap merged;
    public Set seen;
    public CatalogueCache cache;
    public LinkedHashMap resolved;
    public Object result;
    public int flags;
    public final AccountSyncManager manager;

    public RepositoryLoadContinuation(AccountSyncManager manager, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.manager = manager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        flags |= Integer.MIN_VALUE;
        return manager.syncAccount(null, null, null, this);
    }
}
