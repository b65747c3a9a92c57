/*
 * Suspend lambda that loads items for one RowRequest of a VodBrowseActivity. It builds an API
 * client for the activity and playlist, wraps it in a ContentRepository, and loads a page using
 * the row's query and forceRefresh flag. Any failure is caught and yields null. Unlike the page
 * loader that uses pendingLoads, it neither reads nor stores a cached result, so every run calls
 * loadPage again.
 */
package app.vod;

import com.google.gson.Gson;

import addon.RowRequest;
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
import tv.mitalin.iptv.data.db.PlaylistEntity;
import tv.mitalin.iptv.ui.vod.VodBrowseActivity;

public final class VodRowLoadCoroutine extends SuspendLambda implements Function2 {
    public Object L$0;
    public final VodBrowseActivity $activity;
    public final PlaylistEntity $playlist;
    public final Library $settings;
    public final RowRequest $row;

    public VodRowLoadCoroutine(VodBrowseActivity vodBrowseActivity, PlaylistEntity playlistEntity, Library settings, RowRequest row, Continuation continuation) {
        super(2, continuation);
        this.$activity = vodBrowseActivity;
        this.$playlist = playlistEntity;
        this.$settings = settings;
        this.$row = row;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        VodRowLoadCoroutine vodRowLoadCoroutine = new VodRowLoadCoroutine(this.$activity, this.$playlist, this.$settings, this.$row, continuation);
        vodRowLoadCoroutine.L$0 = obj;
        return vodRowLoadCoroutine;
    }

    public final Object invoke(Object obj, Object obj2) {
        return ((VodRowLoadCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object wrapFailure;
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed resume value is thrown here, outside the try, so it is not converted into null.
        kotlin.ResultKt.throwOnFailure(result);
        CoroutineScope coroutineScope = (CoroutineScope) this.L$0;
        try {
            Gson gson = ContentRepository.gson;
            // Creating the client inside the try means an error while building it also ends as
            // null. The arguments after the query mirror the cached loader: an empty string, a
            // page number and two nulls.
            ApiClient apiClient = ChannelHelper.createApiClient(this.$activity, this.$playlist);
            // Always loads the first page of the row
            wrapFailure = new ContentRepository(apiClient).loadPage(this.$settings, this.$row.forceRefresh, this.$row.query, "", 1, null, null);
        } catch (Throwable th) {
            wrapFailure = kotlin.ResultKt.createFailure(th);
        }
        // The caught Throwable is discarded. The caller sees only null, the same as for a load
        // that fails in any other way.
        return wrapFailure instanceof Result.Failure ? null : wrapFailure;
    }
}
