/*
 * Continuation for a suspended call of VodDetailActivity.findStream, holding a playlist, a
 * CatalogueCache, an iterator with an index, and state and result. On resume it stores the value,
 * sets the top bit of state, and calls findStream again with 0 and itself.
 */
package app.vod;

import java.util.Iterator;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import tv.mitalin.iptv.data.CatalogueCache;
import tv.mitalin.iptv.data.db.PlaylistEntity;
import tv.mitalin.iptv.ui.vod.VodDetailActivity;

public final class VodDetailContinuation extends ContinuationImpl {
    public PlaylistEntity playlist;
    public int index;
    public Iterator iterator;
    public VodDetailActivity originActivity;
    public CatalogueCache repository;
    public Object result;
    public int state;
    public final VodDetailActivity this$0;

    public VodDetailContinuation(VodDetailActivity vodDetailActivity, ContinuationImpl funkContinuation) {
        super(funkContinuation);
        this.this$0 = vodDetailActivity;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return VodDetailActivity.findStream(this.this$0, 0, this);
    }
}
