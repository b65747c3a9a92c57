/*
 * Coroutine body that appends a new batch of events to the activity's current events and passes
 * the combined list to mergeAndFlagScores, returning whatever that call yields. It finishes in one
 * invokeSuspend call without suspending.
 */
package app.sports.hub;

import java.util.List;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import tv.mitalin.iptv.ui.sports.SportsHubActivity;

public final class SportsEventsCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final SportsHubActivity activity;
    public final List events;

    /**
     * The arguments come in the order continuation, batch, activity, and create passes them in
     * that same order.
     */
    public SportsEventsCoroutine(Continuation continuation, List list, SportsHubActivity activity) {
        super(2, continuation);
        this.activity = activity;
        this.events = list;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new SportsEventsCoroutine(continuation, this.events, this.activity);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((SportsEventsCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        SportsHubActivity activity = this.activity;
        // plus builds a new list with the activity's events first and the batch after, and neither
        // source list is changed. The activity's list is read when the body runs, not when the
        // coroutine is created.
        List merged = CollectionsKt.plus(activity.events, this.events);

        return SportsHubActivity.mergeAndFlagScores(activity, merged);
    }
}
