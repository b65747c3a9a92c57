/*
 * Continuation for the static ChannelKeyUtils.loadPlaylist, re-entered with itself after each
 * resume.
 */
package app.playlist;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import tv.mitalin.iptv.data.XtreamClient;
import tv.mitalin.iptv.data.db.PlaylistEntity;

public final class PlaylistContinuation extends ContinuationImpl {
    /**
     * The public fields start as null and are only set from outside this class.
     */
    public ChannelKeyUtils L$0;
    public PlaylistEntity L$1;
    public String L$2;
    public XtreamClient L$3;
    public Object result;
    public int label;
    public final ChannelKeyUtils this$0;

    public PlaylistContinuation(ChannelKeyUtils repository, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = repository;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // Both middle arguments are null on this call, so loadPlaylist receives no playlist or
        // other input through them when it is re-entered.
        return ChannelKeyUtils.loadPlaylist(this.this$0, null, null, this);
    }
}
