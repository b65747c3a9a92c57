/*
 * Coroutine body that filters channels by a search query and caps the result at 100 entries.
 * create copies the channel list and query into a new instance per run, and invoke starts it with
 * a Unit result. invokeSuspend does all the work in one pass without suspending.
 */
package app.organiser;

import app.context.Continuation;
import app.continuation.CoroutineSingletons;
import app.coroutines.ArityLambda;
import app.coroutines.types.TwoArgFunction;
import app.collections.ListUtils;
import app.kotlin.AppHelpers;
import app.model.UnitObject;
import app.text.StringUtils;
import app.concurrent.CoroutineScope;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ChannelSearchJob extends ArityLambda implements TwoArgFunction {
    public final List channels;
    public final String query;

    public ChannelSearchJob(List channels, String query, Continuation continuation) {
        super(2, continuation);
        this.channels = channels;
        this.query = query;
    }

    public final Continuation create(Object value, Continuation completion) {
        return new ChannelSearchJob(this.channels, this.query, completion);
    }

    public final Object invoke(Object value, Object value2) {
        return ((ChannelSearchJob) create((CoroutineScope) value, (Continuation) value2)).invokeSuspend(UnitObject.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons coroutineSuspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        AppHelpers.throwIfFailure(result);
        List list = this.channels;
        String str = this.query;
        // Matches are collected in the iteration order of the source list.
        ArrayList arrayList = new ArrayList();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            IdNameEntry channel = (IdNameEntry) next;
            // An empty query keeps every channel; otherwise a channel is kept when its name or its
            // id contains the query, case-insensitively. For example, query "news" keeps a channel
            // named "BBC News" and one with id "news.uk".
            if (str.length() == 0 || StringUtils.contains(channel.name, str, true) || StringUtils.contains(channel.id, str, true)) {
                arrayList.add(next);
            }
        }
        // Only the first 100 matches in list order are returned, so with a short query on a large
        // list later matches are dropped.
        return ListUtils.take((Iterable) arrayList, 100);
    }
}
