/*
 * Continuation for a suspended call of SeriesBrowseActivity.loadGroupCategories. It holds four
 * slots, L$0 to L$3, together with label and result. On resume it records the value, sets the sign
 * bit of label, and calls loadGroupCategories again with two nulls and itself.
 */
package app.vod;

import java.util.List;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import tv.mitalin.iptv.ui.vod.SeriesBrowseActivity;

public final class SeriesBrowseContinuation extends ContinuationImpl {
    public Object L$0;
    public Object L$1;
    public Object L$2;
    public List L$3;
    public int label;
    public Object result;
    public final SeriesBrowseActivity this$0;

    public SeriesBrowseContinuation(SeriesBrowseActivity seriesBrowseActivity, ContinuationImpl funkContinuation) {
        super(funkContinuation);
        this.this$0 = seriesBrowseActivity;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return SeriesBrowseActivity.loadGroupCategories(this.this$0, null, null, this);
    }
}
