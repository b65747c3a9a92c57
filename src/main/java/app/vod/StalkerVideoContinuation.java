/*
 * Saved state of a suspended playStream call on the stalker video screen. It keeps the series id,
 * refresh flag, playlist, resume reference and intermediate output across suspensions.
 */
package app.vod;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import tv.mitalin.iptv.data.ResumeReference;
import tv.mitalin.iptv.data.db.PlaylistEntity;
import tv.mitalin.iptv.ui.vod.StalkerVideoActivity;

public final class StalkerVideoContinuation extends ContinuationImpl {
    public StalkerVideoActivity currentActivity;
    public boolean forceRefresh;
    public String seriesId;
    public Object output;
    public Object result;
    public int label;
    public ResumeReference client;
    public PlaylistEntity playlist;
    public final StalkerVideoActivity activity;

    public StalkerVideoContinuation(StalkerVideoActivity activity, ContinuationImpl continuation) {
        super(continuation);
        this.activity = activity;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        this.label |= Integer.MIN_VALUE;
        // Placeholder null and false arguments are passed; the flagged label marks the call as a
        // resume of this state.
        return StalkerVideoActivity.playStream(this.activity, null, false, this);
    }
}
