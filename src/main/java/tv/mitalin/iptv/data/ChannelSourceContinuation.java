/*
 * Resumes LogoSourceLoader.fetchLogos from its saved label and passes back either the suspension
 * marker or the finished value wrapped as a result.
 */
package tv.mitalin.iptv.data;

import kotlin.Result;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ChannelSourceContinuation extends ContinuationImpl {
    public final LogoSourceLoader channelSource;
    public Object result;
    public int label;

    public ChannelSourceContinuation(LogoSourceLoader channelSource, ContinuationImpl continuation) {
        super(continuation);
        this.channelSource = channelSource;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Only the sign bit is added, so the step number held in the lower bits of label survives.
        this.label |= Integer.MIN_VALUE;
        Object logos = this.channelSource.fetchLogos(null, null, false, this);
        // COROUTINE_SUSPENDED is returned unwrapped so the caller still sees a suspension. Any
        // finished value is boxed, so a returned list becomes Result(list).
        return logos == CoroutineSingletons.COROUTINE_SUSPENDED ? logos : new Result(logos);
    }
}
