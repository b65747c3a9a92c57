/*
 * Continuation for EpgSourceRefresher.refreshSource: on resumption it saves the incoming result,
 * sets the top bit of flags and re-enters refreshSource with null arguments, 0L and itself.
 */
package tv.mitalin.iptv.data;

import java.util.Iterator;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import java.util.Map;

import tv.mitalin.iptv.data.db.AppDatabase;

public final class EpgSyncContinuation3 extends ContinuationImpl {
    /**
     * These public fields are not written in this class; the class itself changes only result and
     * flags.
     */
    public EpgSourceRefresher refresher;
    public String sourceUrl;
    public EpgSettingsStore settings;
    public String profileName;
    public SyncedEpgStore store;
    public RegisteredEpgSource source;
    public AppDatabase database;
    public ProfileRepository profileRepository;
    public EpgSourceRegistry registry;
    public Map sourcesById;
    public Object state;
    public Iterator iterator;
    public long ttlMillis;
    public long deadlineMillis;
    public long nowMillis;
    public int index;
    public int count;
    public int retries;
    public Object result;
    public int flags;
    /**
     * syncer is the refresher whose refreshSource is re-entered; it is separate from the mutable
     * refresher field.
     */
    public final EpgSourceRefresher syncer;

    public EpgSyncContinuation3(EpgSourceRefresher syncer, Continuation<Object> continuation) {
        super(continuation);
        this.syncer = syncer;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        flags |= Integer.MIN_VALUE;
        return syncer.refreshSource(null, null, 0L, this);
    }
}
