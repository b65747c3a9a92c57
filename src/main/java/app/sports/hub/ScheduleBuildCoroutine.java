/*
 * Coroutine body that hands a schedule build to the activity. It captures the events, the saved id
 * set and three group maps, and when run it calls buildSchedule with them and returns the result
 * as is. The body has no suspension point, so one invokeSuspend call does all the work on whatever
 * dispatcher started it.
 */
package app.sports.hub;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import tv.mitalin.iptv.ui.sports.SportsHubActivity;
import tv.mitalin.iptv.ui.sports.SportsHubActivity.SportsHubCompanion;

public final class ScheduleBuildCoroutine extends SuspendLambda implements Function2 {
    public final SportsHubActivity activity;
    public final List events;
    public final Set savedIds;
    public final HashMap leagueGroups;
    public final HashMap sportGroups;
    public final HashMap teamGroups;

    public ScheduleBuildCoroutine(SportsHubActivity activity, List events, Set set, HashMap hashMap, HashMap hashMap2, HashMap hashMap3, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.events = events;
        this.savedIds = set;
        this.leagueGroups = hashMap;
        this.sportGroups = hashMap2;
        this.teamGroups = hashMap3;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // The copy shares the same list, set and maps by reference. Only the continuation is new,
        // and the scope argument is ignored.
        return new ScheduleBuildCoroutine(this.activity, this.events, this.savedIds, this.leagueGroups, this.sportGroups, this.teamGroups, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Casts the arguments to a scope and a continuation. Arguments of other types throw
        // ClassCastException.
        return ((ScheduleBuildCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows if the resume value carries a failure, before any work starts.
        ResultKt.throwOnFailure(obj);
        SportsHubCompanion companion = SportsHubActivity.dateFormatCache;
        return this.activity.buildSchedule(this.events, this.savedIds, this.leagueGroups, this.sportGroups, this.teamGroups);
    }
}
