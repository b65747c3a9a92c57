/*
 * Runs as a coroutine block that hands a captured list to the CatalogueCache of a HomeViewModel
 * through writeJsonFile, with id 0L and the name sidebar_snapshot, then ends with Unit. The cache
 * is fetched at run time, not at construction.
 */
package app.playlist;

import java.util.ArrayList;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import tv.mitalin.iptv.data.CatalogueCache;

public final class SidebarSnapshotLambda extends SuspendLambda implements Function2<Object, Object, Object> {
    public final HomeViewModel this$0;
    /**
     * create passes this same list reference to each new instance without copying it, so the
     * written data reflects the list's contents when invokeSuspend runs, not when the block was
     * built.
     */
    public final ArrayList $snapshot;

    public SidebarSnapshotLambda(HomeViewModel repository, ArrayList arrayList, Continuation continuation) {
        super(2, continuation);
        this.this$0 = repository;
        this.$snapshot = arrayList;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        ArrayList snapshot = this.$snapshot;
        return new SidebarSnapshotLambda(this.this$0, snapshot, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        SidebarSnapshotLambda lambda = (SidebarSnapshotLambda) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        lambda.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // kotlin.ResultKt.throwOnFailure rethrows if the resumed value is a failed Result, so
        // nothing is written in that case.
        kotlin.ResultKt.throwOnFailure(obj);
        CatalogueCache catalogueCache2 = this.this$0.getCatalogueCache();
        catalogueCache2.writeJsonFile(0L, "sidebar_snapshot", this.$snapshot);
        return Unit.INSTANCE;
    }
}
