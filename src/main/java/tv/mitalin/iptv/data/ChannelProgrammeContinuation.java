/*
 * Keeps the state of a suspended ChannelHelper.resolveProgrammeReminder call between resumptions:
 * a context, a channel, a series recording, a programme and one long value. invokeSuspend stores
 * the resumed value in result, sets the sign bit of label and calls resolveProgrammeReminder again
 * with null for every argument and this object as the continuation.
 */
package tv.mitalin.iptv.data;

import android.content.Context;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import tv.mitalin.iptv.data.db.EpgTimelineProgramme;
import tv.mitalin.iptv.data.model.Channel;

public final class ChannelProgrammeContinuation extends ContinuationImpl {
    public Context L$0;
    public Channel L$1;
    public SeriesRecording L$2;
    public EpgTimelineProgramme L$3;
    public long J$0;
    public Object result;
    public int label;
    public final ChannelHelper this$0;

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.resolveProgrammeReminder(null, null, null, null, this);
    }

    public ChannelProgrammeContinuation(ChannelHelper channelHelper, Continuation<Object> continuation) {
        super(continuation);
        this.this$0 = channelHelper;
    }
}
