/*
 * Continuation for a suspended call of SeriesDetailActivity.findSeriesItem, holding a playlist, a
 * CatalogueCache, an iterator with an index, and state and result. On resume it records the value,
 * sets the top bit of state, and calls findSeriesItem again with 0 and itself.
 */
package app.vod;

import java.util.Iterator;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import tv.mitalin.iptv.data.CatalogueCache;
import tv.mitalin.iptv.data.db.PlaylistEntity;
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity;

public final class SeriesDetailSaveContinuation extends ContinuationImpl {
    public PlaylistEntity playlist;
    public int index;
    public Iterator iterator;
    public SeriesDetailActivity originActivity;
    public CatalogueCache repository;
    public Object result;
    public int state;
    public final SeriesDetailActivity this$0;

    public SeriesDetailSaveContinuation(SeriesDetailActivity seriesDetailActivity, ContinuationImpl funkContinuation) {
        super(funkContinuation);
        this.this$0 = seriesDetailActivity;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return SeriesDetailActivity.findSeriesItem(this.this$0, 0, this);
    }
}
