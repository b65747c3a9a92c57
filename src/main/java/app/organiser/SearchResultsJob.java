/*
 * Coroutine body that builds two lists for an EPG assignment search and returns them as a Pair.
 * The first holds up to 10 suggestions whose normalized name matches the normalized title,
 * computed only when the query is empty. The second holds either the first items unfiltered or the
 * query matches. create copies title, items and query into a new instance, and invoke starts it
 * with a Unit result.
 */
package app.organiser;

import app.context.Continuation;
import app.continuation.CoroutineSingletons;
import app.coroutines.ArityLambda;
import app.coroutines.types.TwoArgFunction;
import app.collections.EmptyList;
import app.collections.ListUtils;
import app.kotlin.AppHelpers;
import app.model.Pair;
import app.model.UnitObject;
import app.text.StringUtils;
import app.concurrent.CoroutineScope;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SearchResultsJob extends ArityLambda implements TwoArgFunction {
    public final List items;
    public final String query;
    public final String title;

    public SearchResultsJob(String title, List items, String query, Continuation continuation) {
        super(2, continuation);
        this.title = title;
        this.query = query;
        this.items = items;
    }

    public final Continuation create(Object value, Continuation completion) {
        return new SearchResultsJob(this.title, this.items, this.query, completion);
    }

    public final Object invoke(Object value, Object value2) {
        return ((SearchResultsJob) create(
                (CoroutineScope) value,
                (Continuation) value2
        )).invokeSuspend(UnitObject.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons coroutineSuspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        AppHelpers.throwIfFailure(result);
        EpgAssignDialogs dialogs = EpgAssignDialogs.instance;
        String normalizeName = EpgAssignDialogs.normalizeChannelName(this.title);
        String str = this.query;
        List emptyList = EmptyList.INSTANCE;
        // Suggestions need an empty query and a title that normalizes to at least 2 characters; a
        // title normalizing to 0 or 1 characters leaves the first list as EmptyList.
        if (str.length() == 0 && normalizeName.length() >= 2) {
            Iterable iterable = this.items;
            List list = new ArrayList();
            Iterator iterator = iterable.iterator();
            while (iterator.hasNext()) {
                Object element = iterator.next();
                IdNameEntry episode = (IdNameEntry) element;
                EpgAssignDialogs instance = EpgAssignDialogs.instance;
                String normalizeName2 = EpgAssignDialogs.normalizeChannelName(episode.name);
                // An entry matches when its normalized name equals, contains or is contained in
                // the normalized title, compared case-sensitively. The non-empty check matters
                // because an empty string is contained in every title and would match all entries.
                // For example, with a title normalizing to "sportone", names normalizing to
                // "sportonehd" and "sport" both match, but "news" does not.
                if (normalizeName2.length() > 0 && (normalizeName2.equals(normalizeName) ||
                        StringUtils.contains(normalizeName2, normalizeName, false) ||
                        StringUtils.contains(normalizeName, normalizeName2, false)))
                    list.add(element);
            }
            // Keeps only the first 10 matches in item order.
            emptyList = ListUtils.take((Iterable) list, 10);
        }
        List arrayList;
        // With no query the results are the first 80 items unfiltered; with a query they are items
        // whose name or id contains it case-insensitively, capped at 100. Query "" yields
        // suggestions plus 80 items, while query "sport" yields an empty first list plus the
        // matches.
        if (str.length() == 0) {
            arrayList = ListUtils.take((Iterable) this.items, 80);
        } else {
            Iterable iterable2 = this.items;
            arrayList = new ArrayList();
            Iterator iterator2 = iterable2.iterator();
            while (iterator2.hasNext()) {
                Object element = iterator2.next();
                IdNameEntry episode = (IdNameEntry) element;
                if (StringUtils.contains(episode.name, str, true) ||
                        StringUtils.contains(episode.id, str, true))
                    arrayList.add(element);
            }
            arrayList = ListUtils.take((Iterable) arrayList, 100);
        }
        // first is the suggestions and second the results; with a non-empty query first is always
        // EmptyList.
        return new Pair(emptyList, arrayList);
    }
}
