/*
 * Keeps the suspended state of AccountSyncManager.mergeChannels, including the byId, byName and
 * byUrl LinkedHashMaps, which keep insertion order, the merge flag and the raw inputs.
 * invokeSuspend re-enters mergeChannels with this object.
 */
package tv.mitalin.iptv.data;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ChannelMergeContinuation extends ContinuationImpl {
    public LinkedHashMap byId;
    public LinkedHashMap byName;
    public LinkedHashMap byUrl;
    public boolean merge;
    public Map lookup;
    public Map epgEntries;
    public Object entries;
    public Object playlist;
    public Object groups;
    public Object rawChannels;
    public Object result;
    public int state;
    /**
     * Fixed at construction; this is the manager whose mergeChannels is called again on every
     * resume.
     */
    public final AccountSyncManager repository;

    public ChannelMergeContinuation(AccountSyncManager accountSyncManager, ContinuationImpl continuation) {
        super(continuation);
        this.repository = accountSyncManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        // Only this continuation carries live state here; every other argument is null or false.
        return this.repository.mergeChannels(null, null, null, null, false, this);
    }
}
