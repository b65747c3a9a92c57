/*
 * Coroutine body that applies a fetched MetaDetail to the browse activity's preview for one item,
 * finishing in a single non-suspending step. The item and detail are captured when the job is
 * built, and the preview is bound only if that item still holds focus when the job runs.
 */
package app.addon.ui;

import tv.mitalin.iptv.addon.MetaDetail;
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity;

public final class MetaDetailRefreshJob extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final MetaDetail $detail;
    public final AddonsBrowseActivity this$0;
    public final BrowseItem $tab;

    public MetaDetailRefreshJob(AddonsBrowseActivity addonsBrowseActivity, BrowseItem browseItem, MetaDetail metaDetail, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.this$0 = addonsBrowseActivity;
        this.$tab = browseItem;
        this.$detail = metaDetail;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        return new MetaDetailRefreshJob(this.this$0, this.$tab, this.$detail, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((MetaDetailRefreshJob) create(scope, (kotlin.coroutines.Continuation) completion)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        Object coroutine_suspended = kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED();
        kotlin.ResultKt.throwOnFailure($result);
        // The identity check on focusedItem drops a detail that arrives after focus moved
        // elsewhere, so a slow fetch cannot overwrite the preview of the item now selected; the
        // lifecycle checks keep it off a closing activity.
        if (this.this$0.focusedItem == this.$tab && !this.this$0.isFinishing() && !this.this$0.isDestroyed()) {
            AddonsBrowseActivity.bindPreviewFromDetail(this.$tab, this.this$0, this.$detail);
        }
        return kotlin.Unit.INSTANCE;
    }
}
