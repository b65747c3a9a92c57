/*
 * Continuation for a suspended call of SeriesBrowseActivity.loadMyListSeries. On resume,
 * invokeSuspend stores the incoming value in result, sets the sign bit of label, and calls
 * loadMyListSeries again, passing null and itself as the continuation.
 */
package app.vod;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import tv.mitalin.iptv.ui.vod.SeriesBrowseActivity;

public final class SeriesBrowseAltContinuation extends ContinuationImpl {
    public int label;
    public SeriesBrowseActivity originActivity;
    public Object result;
    public final SeriesBrowseActivity this$0;

    public SeriesBrowseAltContinuation(SeriesBrowseActivity seriesBrowseActivity, ContinuationImpl funkContinuation) {
        super(funkContinuation);
        this.this$0 = seriesBrowseActivity;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return SeriesBrowseActivity.loadMyListSeries(this.this$0, null, this);
    }
}
