/*
 * Continuation for the static ChannelKeyUtils.loadSettings. Each resume stores the incoming value,
 * sets the sign bit of label and calls loadSettings with the repository, null and itself.
 */
package app.playlist;

import java.util.Iterator;
import java.util.List;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import tv.mitalin.iptv.data.PlaylistSettingsManager;
import tv.mitalin.iptv.data.XtreamClient;
import tv.mitalin.iptv.data.db.PlaylistEntity;

public final class SettingsContinuation extends ContinuationImpl {
    public ChannelKeyUtils L$0;
    public Object L$1;
    public Object L$2;
    public List L$3;
    /**
     * The fields are public and only set from outside, so an iterator stored here keeps its
     * position across resumes of this object.
     */
    public Iterator L$4;
    public PlaylistEntity L$5;
    public PlaylistSettingsManager.PlaylistSettings L$6;
    public XtreamClient L$7;
    public Object result;
    public int label;
    public final ChannelKeyUtils this$0;

    public SettingsContinuation(ChannelKeyUtils repository, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = repository;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return ChannelKeyUtils.loadSettings(this.this$0, null, this);
    }
}
