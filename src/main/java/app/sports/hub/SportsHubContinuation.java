/*
 * Continuation object for the suspending buildTeamState. On each resume it stores the result, sets
 * the top bit of state, and calls buildTeamState again with a null argument and this object.
 */
package app.sports.hub;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import tv.mitalin.iptv.ui.sports.SportsHubActivity;

public final class SportsHubContinuation extends ContinuationImpl {
    public SportsHubActivity hub;
    public Object result;
    public int state;
    public final SportsHubActivity activity;

    public SportsHubContinuation(SportsHubActivity activity, ContinuationImpl continuation) {
        super(continuation);
        this.activity = activity;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return SportsHubActivity.buildTeamState(this.activity, null, this);
    }
}
