/*
 * Continuation for a suspended RemoteStatusFactory.createLiveRequest call. The public fields hold
 * that call's values across suspension. Resuming records the result and re-enters
 * createLiveRequest with this object.
 */
package app.remote;

import android.content.Context;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import tv.mitalin.iptv.data.model.Channel;

public final class PairingContinuation extends ContinuationImpl {
    public String name;
    public Channel channel;
    public boolean unmatchedOnly;
    public Context context;
    public int stateBits;
    public final RemoteStatusFactory owner;
    public Object result;

    public PairingContinuation(RemoteStatusFactory owner, Continuation continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The top bit of stateBits is set before createLiveRequest is re-entered with null and
        // false arguments and this object as its continuation.
        this.stateBits |= Integer.MIN_VALUE;
        return owner.createLiveRequest(null, null, null, false, this);
    }
}
