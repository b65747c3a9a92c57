package tv.mitalin.iptv.data;

import android.content.Context;

import app.collections.EmptySets;
import app.kotlin.SupportUtils;
import app.model.Lazy;
import model.QueryParam;
import scopes.CoroutineLauncher;
import scopes.Dispatchers;
import app.player.overlay.DispatchingSupplier;
import sync.ItemCallback;
import sync.SyncDefaults;
import app.vod.VodSearchCoroutine2;

import com.google.gson.Gson;

import j$.util.concurrent.ConcurrentHashMap;

import java.util.Set;

/**
 * Holds in-memory entries keyed as "scopeId:flag:id", plus two stores that are created on first
 * use.
 */
public final class ItemCacheRepository {
    public final ItemCallback executor;
    public final Lazy secondaryStore;
    public final ConcurrentHashMap cache;
    public final Lazy primaryStore;
    public final Context context;

    public ItemCacheRepository(Context context) {
        this.context = context;
        int defaultValue = SyncDefaults.value;
        this.executor = new ItemCallback(3);
        // Neither store is built in the constructor; each one is created the first time its value
        // is read.
        this.primaryStore = SupportUtils.createLazy(new AppDatabaseProvider(this));
        this.secondaryStore = SupportUtils.createLazy(new DispatchingSupplier(26, this));
        this.cache = new ConcurrentHashMap<>();
    }

    /**
     * Returns the secondary store, not the primary one.
     */
    public static final CatalogueCache2 getDatabase(ItemCacheRepository cache) {
        return (CatalogueCache2) cache.secondaryStore.getValue();
    }

    public static Object queryOrFetch(ItemCacheRepository cache, String userId, Long deviceId, Set skipIds, VodSearchCoroutine2 callback, int mask) {
        // bit 8 of the mask means skipIds was left out and the empty set applies
        Set ids = (mask & 8) != 0 ? EmptySets.INSTANCE : skipIds;
        // The query runs on the background dispatcher, and the result is delivered through
        // callback.
        return CoroutineLauncher.withContext(Dispatchers.background, new ItemQueryJob(userId, ids, cache, deviceId, null), callback);
    }

    public final void cacheEntry(long scopeId, boolean flag, String value, CatalogItem item) {
        QueryParam entry = new QueryParam(item, value);
        ConcurrentHashMap cache = this.cache;
        // the entry is stored under the raw id and under its normalized form
        cache.put(scopeId + ":" + flag + ":" + item.id, entry);
        Gson gson = ContentRepository.gson;
        cache.put(scopeId + ":" + flag + ":" + ChannelHelper.normalizeKey(item.id), entry);
    }
}
