/*
 * Saved state of a suspended AccountSyncManager.refreshPlaylistEntries call. That method is
 * reached statically, so no owner field is kept; seven object slots (one of them a
 * PlaylistEntity), a flag and a long persist between resumptions. invokeSuspend stores the resumed
 * value, sets the sign bit of label and calls the method again with this object.
 */
package tv.mitalin.iptv.data;

import tv.mitalin.iptv.data.db.PlaylistEntity;

public final class RefreshPlaylistEntriesContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object L$0;
    public Object L$1;
    public Object L$2;
    public Object L$3;
    public Object L$4;
    public Object L$5;
    public PlaylistEntity L$6;
    public boolean Z$0;
    public long J$0;
    public Object result;
    public int label;

    public RefreshPlaylistEntriesContinuation(kotlin.coroutines.Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        AccountSyncManager accountSyncManager = AccountSyncManager.instance;
        return AccountSyncManager.refreshPlaylistEntries(null, null, false, this);
    }
}
