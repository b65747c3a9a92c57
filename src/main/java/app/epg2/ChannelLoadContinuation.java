package app.epg2;

import tv.mitalin.iptv.data.model.Channel;

/**
 * Holds the state of one suspended fetchProgrammes call for the given dialog.
 */
public final class ChannelLoadContinuation extends T0.c_2 {
    public int stateFlags;
    public Object result;
    public EpgGuideDialog savedOwner;
    public Channel channel;
    public int index;
    public final EpgGuideDialog repository;

    public ChannelLoadContinuation(EpgGuideDialog repo, T0.c_2 continuation) {
        super(continuation);
        this.repository = repo;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // the sign bit marks this call as a resumption
        this.stateFlags |= Integer.MIN_VALUE;
        // Re-enters fetchProgrammes with this object as its continuation.
        return EpgGuideDialog.fetchProgrammes(this.repository, null, 0, null, this);
    }
}
