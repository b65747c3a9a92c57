/*
 * Saved state of a suspended loadEpisodes call on the series detail screen, holding two activity
 * references for use between suspension points.
 */
package app.vod;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity;

public final class SeriesEpisodesContinuation extends ContinuationImpl {
    public SeriesDetailActivity currentActivity;
    public SeriesDetailActivity pendingActivity;
    public Object result;
    public int label;
    public final SeriesDetailActivity activity;

    public SeriesEpisodesContinuation(SeriesDetailActivity activity, ContinuationImpl continuation) {
        super(continuation);
        this.activity = activity;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        this.label |= Integer.MIN_VALUE;
        // Re-enters loadEpisodes with the activity fixed at construction and a null second
        // argument; the flagged label marks this call as a resume.
        return SeriesDetailActivity.loadEpisodes(this.activity, null, this);
    }
}
