/*
 * Saved state of a suspended loadPlaylists run on the series browse screen. The iterator, item
 * list and current playlist let the loop over playlists pick up at the same element after each
 * suspension.
 */
package app.vod;

import java.util.Iterator;
import java.util.List;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import tv.mitalin.iptv.data.db.PlaylistEntity;
import tv.mitalin.iptv.ui.vod.SeriesBrowseActivity;

public final class SeriesBrowsePlaylistsContinuation extends ContinuationImpl {
    public SeriesBrowseActivity browseActivity;
    public Iterator iterator;
    public List items;
    public PlaylistEntity playlist;
    public Object result;
    public int label;
    public final SeriesBrowseActivity activity;

    public SeriesBrowsePlaylistsContinuation(SeriesBrowseActivity activity, ContinuationImpl continuation) {
        super(continuation);
        this.activity = activity;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        this.label |= Integer.MIN_VALUE;
        // Resumes loadPlaylists with the activity captured at construction; the sign bit set just
        // before marks this call as a resume.
        return SeriesBrowseActivity.loadPlaylists(this.activity, this);
    }
}
