package app.epg2;

import tv.mitalin.iptv.data.model.Channel;

/**
 * Holds the state of one suspended applyProgrammes call for the given dialog.
 */
public final class ChannelLoadContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public int stateFlags;
    public Object result;
    public EpgGuideDialog savedOwner;
    public Channel channel;
    public int index;
    public final EpgGuideDialog repository;

    public ChannelLoadContinuation(EpgGuideDialog repo, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.repository = repo;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // the sign bit marks this call as a resumption
        this.stateFlags |= Integer.MIN_VALUE;
        // Re-enters applyProgrammes with this object as its continuation.
        return this.repository.applyProgrammes(null, 0, null, this);
    }
}
