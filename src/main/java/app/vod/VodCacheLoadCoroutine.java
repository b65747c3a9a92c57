/*
 * Suspend lambda that loads one page of VOD items for a playlist, query and page number, and
 * remembers each successful page in the activity's pendingLoads map. It derives a key from
 * buildCacheKey, a ':' separator and the page number. If the map already holds an entry for that
 * key, it returns that entry; otherwise it fetches through a ContentRepository over an API client
 * made for the activity and playlist. A failed fetch gives null and stores nothing, so a later
 * call with the same key fetches again.
 */
package app.vod;

import com.google.gson.Gson;

import j$.util.concurrent.ConcurrentHashMap;

import kotlin.Result;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import tv.mitalin.iptv.data.ApiClient;
import tv.mitalin.iptv.data.ChannelHelper;
import tv.mitalin.iptv.data.ContentRepository;
import tv.mitalin.iptv.data.Library;
import tv.mitalin.iptv.data.PagedItems;
import tv.mitalin.iptv.data.db.PlaylistEntity;
import tv.mitalin.iptv.ui.vod.VodBrowseActivity;

public final class VodCacheLoadCoroutine extends SuspendLambda implements Function2 {
    public final VodBrowseActivity $activity;
    public final boolean $forceRefresh;
    public final int $page;
    public final PlaylistEntity $playlist;
    public final String $query;
    public final Library $settings;
    public Object L$0;

    public VodCacheLoadCoroutine(int i, Continuation continuation, String str, Library settings, PlaylistEntity playlistEntity, VodBrowseActivity vodBrowseActivity, boolean z) {
        super(2, continuation);
        this.$page = i;
        this.$query = str;
        this.$settings = settings;
        this.$playlist = playlistEntity;
        this.$activity = vodBrowseActivity;
        this.$forceRefresh = z;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        VodCacheLoadCoroutine vodCacheLoadCoroutine = new VodCacheLoadCoroutine(this.$page, continuation, this.$query, this.$settings, this.$playlist, this.$activity, this.$forceRefresh);
        vodCacheLoadCoroutine.L$0 = obj;
        return vodCacheLoadCoroutine;
    }

    public final Object invoke(Object obj, Object obj2) {
        return ((VodCacheLoadCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object wrapFailure;
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(result);
        CoroutineScope coroutineScope = (CoroutineScope) this.L$0;
        long id = this.$playlist.getId();
        VodHomeSnapshot vodHomeSnapshot = VodBrowseActivity.sessionCache;
        // The page number is appended last, after the value built from buildCacheKey's result and
        // ':'. The same forceRefresh flag that goes into the key is also passed to loadPage below.
        String str = androidx.media3.common.h_2.p(VodBrowseActivity.buildCacheKey(id, this.$query, this.$forceRefresh), ":").append(this.$page).toString();
        VodBrowseActivity vodBrowseActivity = this.$activity;
        ConcurrentHashMap concurrentHashMap = vodBrowseActivity.pendingLoads;
        // A page already loaded under the same key is returned without fetching again
        PagedItems pagedItems = (PagedItems) concurrentHashMap.get(str);
        if (pagedItems != null) {
            return pagedItems;
        }
        Library settings = this.$settings;
        String query = this.$query;
        int i = this.$page;
        try {
            Gson gson = ContentRepository.gson;
            // The client is created inside the try, so an error while building it also ends as
            // null rather than an exception.
            ApiClient apiClient = ChannelHelper.createApiClient(vodBrowseActivity, this.$playlist);
            // Arguments are the settings, the forceRefresh flag, the query, an empty string, this
            // lambda's page number and two nulls.
            wrapFailure = new ContentRepository(apiClient).loadPage(settings, this.$forceRefresh, query, "", i, null, null);
        } catch (Throwable th) {
            wrapFailure = kotlin.ResultKt.createFailure(th);
        }
        // Any caught Throwable became a Result.Failure above, and here it is reduced to null. The
        // exception itself is dropped.
        PagedItems pagedItems2 = (PagedItems) (wrapFailure instanceof Result.Failure ? null : wrapFailure);
        if (pagedItems2 != null) {
            // Only non-null pages are stored. A failed or null load leaves the map unchanged and
            // falls through to the null return.
            concurrentHashMap.put(str, pagedItems2);
            return pagedItems2;
        }
        return null;
    }
}
