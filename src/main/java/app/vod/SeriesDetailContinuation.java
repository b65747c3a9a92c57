/*
 * Continuation for a suspended call of SeriesDetailActivity.loadDetails, with fields for the
 * activity, stream id, database and loaded data, plus state and result. On resume it stores the
 * value in result and calls loadDetails again with null and itself.
 */
package app.vod;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import tv.mitalin.iptv.data.db.AppDatabase;
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity;

public final class SeriesDetailContinuation extends ContinuationImpl {
    public SeriesDetailActivity activity;
    public Object entry;
    public Object episodes;
    public Object info;
    public Object items;
    public Object result;
    public Object seasons;
    public int state;
    public long streamId;
    public final SeriesDetailActivity this$0;
    public AppDatabase watched;

    public SeriesDetailContinuation(SeriesDetailActivity seriesDetailActivity, ContinuationImpl funkContinuation) {
        super(funkContinuation);
        this.this$0 = seriesDetailActivity;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // OR-ing in Integer.MIN_VALUE sets only the top bit. The lower bits of state keep whatever
        // value they held.
        this.state |= Integer.MIN_VALUE;
        return SeriesDetailActivity.loadDetails(this.this$0, null, this);
    }
}
