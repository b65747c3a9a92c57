/*
 * Continuation for ChannelOrganiserActivity.loadCatalogue: on resume it records the result, sets
 * the top bit of flags, and calls loadCatalogue again with null and itself so the loader continues
 * from its saved state.
 */
package app.organiser;

import app.coroutines.ContextContinuation;
import tv.mitalin.iptv.data.db.PlaylistEntity;
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity;

public final class OrganiserContinuation extends ContextContinuation {
    public final ChannelOrganiserActivity host;

    public OrganiserContinuation(ChannelOrganiserActivity host, ContextContinuation continuation) {
        super(continuation);
        this.host = host;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.flags |= Integer.MIN_VALUE;
        return ChannelOrganiserActivity.loadCatalogue(this.host, null, this);
    }

    public Object result;
    public int flags;
    /**
     * Not assigned in this class; only loadCatalogue, which receives this object, can fill these.
     */
    public PlaylistEntity playlist;
    public ChannelOrganiserActivity organiser;
}
