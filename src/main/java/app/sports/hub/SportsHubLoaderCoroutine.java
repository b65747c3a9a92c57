/*
 * Coroutine body that groups events by team through the activity. When run, it passes the full
 * event list and the visible-event list to groupEventsByTeam and returns the result unchanged,
 * with no suspension point.
 */
package app.sports.hub;

import java.util.ArrayList;
import java.util.List;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import tv.mitalin.iptv.ui.sports.SportsHubActivity;

public final class SportsHubLoaderCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final SportsHubActivity activity;
    public final List events;
    public final ArrayList visibleEvents;

    public SportsHubLoaderCoroutine(SportsHubActivity activity, List list, ArrayList arrayList, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.events = list;
        this.visibleEvents = arrayList;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Each copy reuses the same activity and both lists by reference. Only the continuation
        // differs, and the scope argument is dropped.
        return new SportsHubLoaderCoroutine(this.activity, this.events, this.visibleEvents, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((SportsHubLoaderCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed resume value is rethrown here, before grouping starts.
        ResultKt.throwOnFailure(obj);
        return SportsHubActivity.groupEventsByTeam(this.activity, this.events, this.visibleEvents);
    }
}
