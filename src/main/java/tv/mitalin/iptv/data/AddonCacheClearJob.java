/*
 * Coroutine body that asks the TV home screen to refresh when idle and resets the addons browse
 * screen so its rows are rebuilt. Each screen is looked up first through the shared activityRef in
 * AccountSyncManager, checked by type. If that reference holds some other activity or nothing, the
 * manager's screen-specific reference is used instead. invoke builds a fresh job through create
 * and runs invokeSuspend at once with Unit. The body has no suspension point, so all the work
 * happens on the calling thread and the result is always Unit.
 */
package tv.mitalin.iptv.data;

import app.tracking.ActionLambda;
import androidx.lifecycle.Lifecycle;
import app.collections.EmptyList;
import app.context.Continuation;
import app.coroutines.ArityLambda;
import app.coroutines.types.TwoArgFunction;
import app.kotlin.AppHelpers;
import app.model.UnitObject;
import scopes.CoroutineScope;
import app.continuation.CoroutineSingletons;
import tv.mitalin.iptv.addon.AddonCatalogCache;
import tv.mitalin.iptv.addon.AddonMetaCache;
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity;
import tv.mitalin.iptv.ui.home.TvHomeActivity;

public final class AddonCacheClearJob extends ArityLambda implements TwoArgFunction {
    public AddonCacheClearJob(int i, Continuation continuation) {
        super(i, continuation);
    }

    @Override
    public final Object invokeSuspend(Object data) {
        AddonsBrowseActivity activeAddonsActivity2;
        AddonsBrowseActivity addonsBrowseActivity;
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        AppHelpers.throwIfFailure(data);
        Object obj = AccountSyncManager.activityRef.get();
        // activityRef may hold any activity, so it is type-checked; anything that is not a home
        // screen falls back to tvHomeRef.
        TvHomeActivity tvHomeActivity = obj instanceof TvHomeActivity ? (TvHomeActivity) obj : null;
        if (tvHomeActivity == null) {
            tvHomeActivity = (TvHomeActivity) AccountSyncManager.tvHomeRef.get();
        }
        // No refresh is requested when neither reference holds a home screen.
        if (tvHomeActivity != null) {
            tvHomeActivity.refreshWhenIdle();
        }
        Object obj2 = AccountSyncManager.activityRef.get();
        if (obj2 instanceof AddonsBrowseActivity) {
            addonsBrowseActivity = (AddonsBrowseActivity) obj2;
        } else {
            addonsBrowseActivity = null;
        }
        if (addonsBrowseActivity == null) {
            activeAddonsActivity2 = (AddonsBrowseActivity) AccountSyncManager.addonsRef.get();
        } else {
            activeAddonsActivity2 = addonsBrowseActivity;
        }
        // the addons screen is only reset while it is at least started
        if (activeAddonsActivity2 != null && !activeAddonsActivity2.isFinishing() && !activeAddonsActivity2.isDestroyed() && activeAddonsActivity2.getLifecycle().getCurrentState().compareTo(Lifecycle.State.STARTED) >= 0) {
            // The screen's back-press action, if one is set, runs before any state is reset.
            ActionLambda actionLambda = activeAddonsActivity2.backPressAction;
            if (actionLambda != null) {
                actionLambda.invoke();
            }
            // The loading flag and every per-key map are cleared, so the reload at the end of this
            // block starts from an empty row list.
            activeAddonsActivity2.isLoadingPage = false;
            activeAddonsActivity2.rows = EmptyList.INSTANCE;
            activeAddonsActivity2.itemsByKey.clear();
            activeAddonsActivity2.catalogueByKey.clear();
            activeAddonsActivity2.loadedKeys.clear();
            // The catalog cache is cleared for this activity and the meta cache globally, both
            // before the reload call.
            AddonCatalogCache.INSTANCE.clear(activeAddonsActivity2);
            AddonMetaCache.INSTANCE.clear();
            AddonsBrowseActivity.reloadRowsWithDefaults$default(activeAddonsActivity2, false, 1);
        }
        return UnitObject.INSTANCE;
    }

    @Override
    public final Continuation create(Object data, Continuation context) {
        // The new job always gets arity 2, and data is ignored.
        return new AddonCacheClearJob(2, context);
    }

    @Override
    public final Object invoke(Object data, Object data2) {
        // data must be a CoroutineScope and data2 a Continuation, or these casts throw
        // ClassCastException.
        AddonCacheClearJob job = (AddonCacheClearJob) create((CoroutineScope) data, (Continuation) data2);
        UnitObject unit = UnitObject.INSTANCE;
        job.invokeSuspend(unit);
        return unit;
    }
}
