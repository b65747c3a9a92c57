/*
 * Holds the suspended state of ChannelHelper.importChannels between suspensions: the playlist,
 * channel list and iterator, current channel, groupTitle, tvgId, position and index. invokeSuspend
 * re-enters importChannels with this object.
 */
package tv.mitalin.iptv.data;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import java.util.Iterator;
import java.util.List;

import tv.mitalin.iptv.data.db.PlaylistEntity;
import tv.mitalin.iptv.data.model.Channel;

public final class ChannelImportContinuation extends ContinuationImpl {
    public Channel channel;
    public ChannelCache category;
    public List channels;
    public Iterator iterator;
    public PlaylistEntity playlist;
    public ChannelNameNormalizer parserState;
    public String groupTitle;
    public String tvgId;
    public long position;
    public int index;
    public Object result;
    public int state;

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Adds the sign bit and keeps the lower bits, so the saved step number and the resume flag
        // share one int.
        this.state |= Integer.MIN_VALUE;
        // The three other arguments are null, so on resume the working values come from the fields
        // above rather than from parameters.
        return ChannelHelper.importChannels(null, null, null, this);
    }

    public ChannelImportContinuation(Continuation continuation) {
        super(continuation);
    }
}
