/*
 * Saved state of a suspended loadSeriesDetails call on the series detail screen; seriesItem
 * carries the series being loaded across suspensions.
 */
package app.vod;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import tv.mitalin.iptv.data.model.SeriesItem;
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity;

public final class SeriesDetailLoadContinuation extends ContinuationImpl {
    public SeriesItem seriesItem;
    public Object result;
    public int label;
    public final SeriesDetailActivity activity;

    public SeriesDetailLoadContinuation(SeriesDetailActivity activity, ContinuationImpl continuation) {
        super(continuation);
        this.activity = activity;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        this.label |= Integer.MIN_VALUE;
        // The series argument is passed as null here; the flagged label tells loadSeriesDetails
        // that it is resuming.
        return SeriesDetailActivity.loadSeriesDetails(this.activity, null, this);
    }
}
