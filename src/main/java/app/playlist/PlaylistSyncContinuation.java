/*
 * Continuation for the static ChannelKeyUtils.syncPlaylists. Each resume stores the value, sets
 * the sign bit of label and calls syncPlaylists with the repository, two nulls and itself.
 */
package app.playlist;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import tv.mitalin.iptv.data.ParentalPolicy;
import tv.mitalin.iptv.data.PlaylistSettingsManager;
import tv.mitalin.iptv.data.db.PlaylistEntity;

public final class PlaylistSyncContinuation extends ContinuationImpl {
    /**
     * These fields are public and start as null; they keep whatever is stored in them across every
     * resume of this one object.
     */
    public ChannelKeyUtils L$0;
    public Set L$1;
    public List L$2;
    public Iterator L$3;
    public PlaylistEntity L$4;
    public PlaylistSettingsManager.PlaylistSettings L$5;
    public Set L$6;
    public Set L$7;
    public ParentalPolicy L$8;
    public Object result;
    public int label;
    public final ChannelKeyUtils this$0;

    public PlaylistSyncContinuation(ChannelKeyUtils repository, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = repository;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // The parameter named result is copied into the field of the same name before label
        // changes.
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return ChannelKeyUtils.syncPlaylists(this.this$0, null, null, this);
    }
}
