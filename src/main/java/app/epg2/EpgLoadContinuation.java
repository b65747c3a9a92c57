/*
 * Coroutine body that filters a channel list by category and then by search query, and returns the
 * matches as a list. The channels are wrapped in a lazy sequence, so both filters run per element
 * only as toList pulls elements through. The category test is a ChannelCategoryFilter of kind 0,
 * and the query test is a DispatchLambda of kind 7 that also gets the lookup map.
 */
package app.epg2;

import java.util.List;
import java.util.Map;

import app.tracking.DispatchLambda;

public final class EpgLoadContinuation extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2 {
    public final List items;
    public final String category;
    public final String query;
    public final Object lookup;
    public EpgLoadContinuation(List channels, String category, String query, Map lookup, kotlin.coroutines.Continuation completion) {
        super(2, completion);
        this.items = channels;
        this.category = category;
        this.query = query;
        this.lookup = lookup;



    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation completion) {
        // The lookup is kept as Object and cast back to Map for each fresh instance.
        return new EpgLoadContinuation(this.items, this.category, this.query, (Map) this.lookup, completion);
    }
    @Override
    public final Object invoke(Object p1, Object p2) {
        Object result = ((EpgLoadContinuation) create((kotlinx.coroutines.CoroutineScope) p1, (kotlin.coroutines.Continuation) p2)).invokeSuspend(kotlin.Unit.INSTANCE);
        return result;
    }
    @Override
    public final Object invokeSuspend(Object result) {
        kotlin.coroutines.intrinsics.CoroutineSingletons cs = kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(result);
        // Nothing is filtered until toList, and take(500) stops pulling after 500 matches.
        kotlin.sequences.Sequence base = kotlin.collections.CollectionsKt.asSequence(items);
        kotlin.sequences.Sequence byCategory = kotlin.sequences.SequencesKt.filter(base, new ChannelCategoryFilter(this.category,0));
        // When category is null, query must not be null, since its length is read below.
        kotlin.sequences.Sequence byQuery = kotlin.sequences.SequencesKt.filter(byCategory, new DispatchLambda(this.query, 7, this.lookup));
        // with no category and no query, only the first 500 channels are taken
        if(this.category==null && this.query.length()==0)
        {return kotlin.sequences.SequencesKt.toList(kotlin.sequences.SequencesKt.take(byQuery,500));}
        else
        {return kotlin.sequences.SequencesKt.toList(byQuery);}

    }
}
