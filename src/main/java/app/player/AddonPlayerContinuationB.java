/*
 * Continuation for AddonPlayerActivity.resolveSeriesStream: on resume it saves the result, sets
 * the top bit of flags and calls that method again with null and itself. The counters, time and
 * state fields are never set here; only the resumed method, which receives this object, can fill
 * them.
 */
package app.player;

import app.coroutines.ContextContinuation;
import tv.mitalin.iptv.ui.player.AddonPlayerActivity;

public final class AddonPlayerContinuationB extends ContextContinuation {
    public Object result;
    public int flags;
    public int count;
    public int indexA;
    public int indexB;
    public long timeMs;
    public Object stateA;
    public AddonPlayerActivity activityRef;
    public Object stateB;
    public final AddonPlayerActivity host;

    public AddonPlayerContinuationB(AddonPlayerActivity activity, ContextContinuation continuation) {
        super(continuation);
        this.host = activity;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.flags |= Integer.MIN_VALUE;
        return AddonPlayerActivity.resolveSeriesStream(this.host, null, this);
    }
}
