/*
 * Saves the state of ChannelHelper.importEpg across suspensions: the EpgDao, a channel iterator
 * and the fromTime and toTime bounds. invokeSuspend calls back into importEpg.
 */
package tv.mitalin.iptv.data;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import java.util.Iterator;

import tv.mitalin.iptv.data.db.EpgDao;

public final class EpgImportContinuation extends ContinuationImpl {
    public EpgDao epgDao;
    public Iterator channelIterator;
    public long fromTime;
    public long toTime;
    public Object result;
    public int state;
    public final ChannelHelper repository;

    public EpgImportContinuation(ChannelHelper channelHelper, Continuation<Object> continuation) {
        super(continuation);
        this.repository = channelHelper;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit marks a resumption and the lower bits keep the saved step.
        this.state |= Integer.MIN_VALUE;
        // importEpg receives nulls and zero times here; the saved fromTime and toTime fields are
        // what survive the suspension.
        return this.repository.importEpg(null, null, 0L, 0L, this);
    }
}
