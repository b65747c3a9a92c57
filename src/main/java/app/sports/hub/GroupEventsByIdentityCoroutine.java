/*
 * Turns each group's event list into a map keyed by the event's canonical identity key, then
 * returns a new HashMap from group key to that inner map. One invokeSuspend call does all the
 * work, with no suspension point.
 */
package app.sports.hub;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import tv.mitalin.iptv.data.sports.SportsEvent;

public final class GroupEventsByIdentityCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final LinkedHashMap groups;

    public GroupEventsByIdentityCoroutine(LinkedHashMap linkedHashMap, Continuation continuation) {
        super(2, continuation);
        this.groups = linkedHashMap;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Each start gets a fresh instance that shares the same source map. The scope argument is
        // not used.
        return new GroupEventsByIdentityCoroutine(this.groups, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Builds a new instance and runs its body at once, with Unit as the resume value.
        return ((GroupEventsByIdentityCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);

        // The outer map is a plain HashMap, so it does not keep the group order of the
        // LinkedHashMap source.
        HashMap map = new HashMap(this.groups.size());
        for (Map.Entry entry : (Set<Map.Entry>) this.groups.entrySet()) {
            Object key = entry.getKey();
            List list = (List) entry.getValue();
            Map linked = new LinkedHashMap(list.size());
            for (Object e : list) {
                // A repeated key keeps its first position but holds the last event: [A(k1), B(k2),
                // C(k1)] gives {k1=C, k2=B}. An empty list gives an empty map.
                linked.put(((SportsEvent)e).canonicalIdentityKey(), (SportsEvent)e);
            }
            map.put(key, linked);
        }

        return map;
    }
}
