/*
 * Continuation for a suspended call of loadCatalogue on VodBrowseActivity, holding a playlist, a
 * forceRefresh flag, a page list, state and result. On resume it records the incoming value, sets
 * the top bit of state, and re-enters loadCatalogue with three nulls and itself.
 */
package app.vod;

import java.util.ArrayList;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import tv.mitalin.iptv.data.db.PlaylistEntity;
import tv.mitalin.iptv.ui.vod.VodBrowseActivity;

public final class VodBrowseLoadContinuation extends ContinuationImpl {
    public PlaylistEntity playlist;
    public boolean forceRefresh;
    public VodBrowseActivity originActivity;
    public ArrayList page;
    public Object result;
    public int state;
    public final VodBrowseActivity this$0;

    public VodBrowseLoadContinuation(VodBrowseActivity vodBrowseActivity, ContinuationImpl funkContinuation) {
        super(funkContinuation);
        this.this$0 = vodBrowseActivity;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.this$0.loadCatalogue(null, null, null, this);
    }
}
