/*
 * Continuation state for StalkerEpgSync.collectCandidateChannels. Its fields hold times, an index,
 * a channel map and several other values. On resume it stores the result, sets the sign bit of
 * flags and re-enters that method with null and zero arguments and itself.
 */
package tv.mitalin.iptv.data;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import java.util.LinkedHashMap;

public final class LinkedMapContinuation extends ContinuationImpl {
    public long generation;
    public long startTime;
    public long endTime;
    public long fetchedAt;
    public int index;
    public LinkedHashMap channelMap;
    public Object result;
    public Object database;
    public Object plan;
    public Object channels;
    public Object candidates;
    public Object context;
    public int flags;
    public final StalkerEpgSync owner;

    public LinkedMapContinuation(StalkerEpgSync stalkerEpgSync, ContinuationImpl continuation) {
        super(continuation);
        this.owner = stalkerEpgSync;
    }

    @Override
    public final Object invokeSuspend(Object data) {
        this.result = data;
        this.flags |= Integer.MIN_VALUE;
        return this.owner.collectCandidateChannels(null, null, 0L, null, null, 0L, this);
    }
}
