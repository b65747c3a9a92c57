/*
 * Holds the state of a suspended ChannelDialogs.loadPlaylistCached call, including the playlist, a
 * cache map and a label, and resumes that call.
 */
package app.settings;

import app.context.Continuation;
import app.coroutines.ContextContinuation;
import java.util.HashMap;
import tv.mitalin.iptv.data.db.PlaylistEntity;

public final class SuspendContinuation extends ContextContinuation {
        public PlaylistEntity playlist; public HashMap cache; public Object result; public int label;
        public SuspendContinuation(Continuation c) { super(c); }
        /**
         * Stores the resume value, sets the sign bit of label to mark a resumption, and then calls
         * loadPlaylistCached again with this object as its continuation.
         */
        @Override public final Object invokeSuspend(Object result) { this.result = result; this.label |= Integer.MIN_VALUE; return ChannelDialogs.loadPlaylistCached(null, null, 0L, null, null, this); }
    }
