/*
 * Continuation for AddonPlayerActivity.resolveSeriesDetail: on resume it saves the result, sets
 * the top bit of flags and calls that method again with null and itself. The other fields are
 * never set here; only the resumed method, which receives this object, can fill them.
 */
package app.player;

import app.coroutines.ContextContinuation;
import tv.mitalin.iptv.ui.player.AddonPlayerActivity;

public final class AddonPlayerContinuation extends ContextContinuation {
    public Object result;
    public int flags;
    public long positionMs;
    public int index;
    public Object stateA;
    public AddonPlayerActivity activityRef;
    public final AddonPlayerActivity host;

    public AddonPlayerContinuation(AddonPlayerActivity activity, ContextContinuation continuation) {
        super(continuation);
        this.host = activity;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.flags |= Integer.MIN_VALUE;
        return AddonPlayerActivity.resolveSeriesDetail(this.host, null, this);
    }
}
