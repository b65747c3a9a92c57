/*
 * Keeps an in-memory map of catalog items, each paired with a string, alongside a mutex and two
 * lazily created stores. Neither store is built until first read, and getDatabase forces the
 * CatalogueCache one.
 */
package tv.mitalin.iptv.data;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;

public final class ItemCacheRepository {
    public final kotlinx.coroutines.sync.Mutex executor;
    public final Lazy<tv.mitalin.iptv.data.db.AppDatabase> primaryStore;
    public final Lazy<CatalogueCache> secondaryStore;
    /**
     * ConcurrentHashMap lets puts from several threads run without an outside lock; it rejects
     * null keys and values.
     */
    public final ConcurrentHashMap<String, Pair<CatalogItem, String>> cache;
    public final Context context;

    public ItemCacheRepository(Context context) {
        this.context = context;
        // The mutex starts unlocked.
        this.executor = kotlinx.coroutines.sync.MutexKt.Mutex(false);
        this.primaryStore = LazyKt.lazy(new AppDatabaseProvider(this));
        this.secondaryStore = LazyKt.lazy(() -> new CatalogueCache(this.context));
        this.cache = new ConcurrentHashMap<>();
    }

    public static final CatalogueCache getDatabase(ItemCacheRepository cache) {
        return cache.secondaryStore.getValue();
    }

    /**
     * Keys have the form scopeId:flag:id, so scope 5, flag true and id abc give 5:true:abc. If
     * normalizing leaves the id unchanged, the second put simply replaces the first with the same
     * pair.
     */
    public final void cacheEntry(long scopeId, boolean flag, String value, CatalogItem item) {
        Pair<CatalogItem, String> entry = new Pair<>(item, value);
        ConcurrentHashMap<String, Pair<CatalogItem, String>> cache = this.cache;
        // the entry is stored under the raw id and under its normalized form
        cache.put(scopeId + ":" + flag + ":" + item.getId(), entry);
        cache.put(scopeId + ":" + flag + ":" + ChannelHelper.normalizeKey(item.getId()), entry);
    }
}
