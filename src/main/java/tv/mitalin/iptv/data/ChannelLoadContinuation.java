/*
 * Holds the state of a suspended ChannelHelper.restoreSession call between resumptions: a context,
 * an AppSession, an AccountSessionStore and an EntitlementManager. invokeSuspend stores the
 * resumed value in result, sets the sign bit of label and calls restoreSession again with null and
 * this object.
 */
package tv.mitalin.iptv.data;

import android.content.Context;

public final class ChannelLoadContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Context L$0;
    public AppSession L$1;
    public AccountSessionStore L$2;
    public EntitlementManager L$3;
    public int label;
    public Object result;
    public final ChannelHelper this$0;

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.restoreSession(null, this);
    }

    public ChannelLoadContinuation(ChannelHelper channelHelper, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = channelHelper;
    }
}
