/*
 * Continuation for the static CategoryChannelsLoader.loadChannelsForPlaylist. Unlike the
 * continuations tied to ChannelKeyUtils, it holds no repository reference and only wraps the
 * caller's continuation.
 */
package app.playlist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import tv.mitalin.iptv.data.PlaylistSettingsManager;
import tv.mitalin.iptv.data.db.PlaylistEntity;

public final class ReconcileContinuation extends ContinuationImpl {
    public ChannelKeyUtils L$0;
    public Map L$1;
    public List L$2;
    public HashMap L$3;
    public Iterator L$4;
    public PlaylistEntity L$5;
    public PlaylistSettingsManager.PlaylistSettings L$6;
    public HashSet L$7;
    public ArrayList L$8;
    public boolean Z$0;
    /**
     * J$0 is a primitive long and Z$0 a primitive boolean, so they read as 0 and false until set.
     */
    public long J$0;
    public Object result;
    public int label;

    /**
     * Takes any Continuation rather than a ContinuationImpl paired with a repository.
     */
    public ReconcileContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // The leading arguments are null, except the long slot, which gets 0L because a primitive
        // cannot be null.
        return CategoryChannelsLoader.loadChannelsForPlaylist(null, null, 0L, null, null, this);
    }
}
