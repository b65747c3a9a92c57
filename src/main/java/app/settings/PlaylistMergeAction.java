/*
 * Coroutine body that builds the category list for one playlist. It reads the cached categories,
 * merges them with the stored group settings, and, when a live order is saved for the playlist,
 * sorts the merged list by each category's position in that order.
 */
package app.settings;

import app.collections.CollectionUtils;
import app.collections.CollectionUtils2;
import app.collections.EmptyList;
import collections.IndexedValue;
import app.collections.ListUtils;
import app.collections.WrappedIterable;
import collections.WrappedIterator;
import concurrency.CoroutineScope;
import app.context.Continuation;
import app.continuation.CoroutineSingletons;
import app.coroutines.ArityLambda;
import app.coroutines.types.TwoArgFunction;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import app.model.UnitObject;
import app.playlist.SortOrderComparator;
import app.kotlin.AppHelpers;
import tv.mitalin.iptv.data.CatalogueCache;
import tv.mitalin.iptv.data.GroupOrderStore;
import tv.mitalin.iptv.data.GroupSettingsStore;
import tv.mitalin.iptv.data.db.PlaylistEntity;
import tv.mitalin.iptv.ui.settings.SettingsHubActivity;

/** Loads a playlist's categories off the main thread, sorted by the saved order when there is one. */
public final class PlaylistMergeAction extends ArityLambda implements TwoArgFunction {
    public final GroupSettingsStore repository;
    public final PlaylistEntity playlist;
    public final SettingsHubActivity activity;
    public final GroupOrderStore categoryRepository;

    public PlaylistMergeAction(GroupSettingsStore repository, PlaylistEntity playlist, SettingsHubActivity activity, GroupOrderStore categoryRepository, Continuation continuation) {
        super(2, continuation);
        this.repository = repository;
        this.playlist = playlist;
        this.activity = activity;
        this.categoryRepository = categoryRepository;
    }

    @Override
    public final Object invoke(Object object, Object object2) {
        return ((PlaylistMergeAction) create((CoroutineScope) object, (Continuation) object2)).invokeSuspend(UnitObject.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new PlaylistMergeAction(this.repository, this.playlist, this.activity, this.categoryRepository, completion);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Iterator iterator;
        Object next;
        Object suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        AppHelpers.throwIfFailure(obj);
        long id = this.playlist.getId();
        CatalogueCache catalogue = new CatalogueCache(this.activity);
        long id2 = this.playlist.getId();
        // A fresh CatalogueCache is built on each run, and a null result means nothing is cached
        // for this id.
        List orDefault = catalogue.getCategories(id2);
        // An empty list stands in for the missing cache so that mergeCategories always receives a
        // list.
        if (orDefault == null) orDefault = EmptyList.INSTANCE;
        GroupSettingsStore categorySettingsStore = this.repository;
        // This merged list is what gets returned, either sorted or as it is.
        List mergeCategories = categorySettingsStore.mergeCategories(id, orDefault);
        // An empty saved order skips the sort and leaves the list in the order mergeCategories
        // produced.
        List liveOrder = this.categoryRepository.getLiveOrder(this.playlist.getId());
        if (!liveOrder.isEmpty()) {
            WrappedIterable withIndex;
            withIndex = ListUtils.withIndex(liveOrder);
            // Sizes the map from the order's length, using 10 when the iterable cannot report a
            // size.
            int capacity = CollectionUtils.mapCapacity(CollectionUtils2.collectionSizeOrDefault(withIndex, 10));
            // The capacity is never less than 16.
            if (capacity < 16) capacity = 16;
            // Maps each name in the saved order to its index, so [News, Sports] gives {News=0,
            // Sports=1}; a repeated name keeps its last index, so [A, B, A] gives {A=2, B=1}.
            LinkedHashMap linkedHashMap = new LinkedHashMap(capacity);
            iterator = withIndex.iterator();
            while (true) {
                WrappedIterator indexingIterator = (WrappedIterator) iterator;
                // The loop ends when the wrapped iterator is exhausted, and next() yields one
                // IndexedValue for each element.
                if (!indexingIterator.delegate.hasNext()) break;
                next = indexingIterator.next();
                IndexedValue indexedValue = (IndexedValue) next;
                linkedHashMap.put(indexedValue.value, new Integer(indexedValue.index));
            }
            // Orders the merged categories by the index map through SortOrderComparator, which is
            // built with the map and the constant 11.
            return ListUtils.sortedWith(mergeCategories, new SortOrderComparator(linkedHashMap, 11));
        }
        return mergeCategories;
    }
}
