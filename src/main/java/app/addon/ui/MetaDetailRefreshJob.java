package app.addon.ui;

import tv.mitalin.iptv.addon.MetaDetail;
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity;

/**
 * Runs the preview bind for one tab with its fetched detail. The result may arrive after the user
 * has moved on.
 */
public final class MetaDetailRefreshJob extends T0.i_2 implements a1.p_2 {
    public final MetaDetail $detail;
    public final AddonsBrowseActivity this$0;
    public final BrowseItem $tab;

    public MetaDetailRefreshJob(AddonsBrowseActivity addonsBrowseActivity, BrowseItem browseItem, MetaDetail metaDetail, R0.d_2 continuation) {
        super(2, continuation);
        this.this$0 = addonsBrowseActivity;
        this.$tab = browseItem;
        this.$detail = metaDetail;
    }

    @Override
    public final R0.d_2 create(Object value, R0.d_2 continuation) {
        return new MetaDetailRefreshJob(this.this$0, this.$tab, this.$detail, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((MetaDetailRefreshJob) create((j1.B_2) scope, (R0.d_2) completion)).invokeSuspend(N0.n_2.a);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        S0.a_2 coroutine_suspended = S0.a_2.COROUTINE_SUSPENDED;
        B1.m_2.Q($result);
        // A stale result is dropped if focus has moved to another tab or the activity is finishing
        // or destroyed.
        if (this.this$0.focusedItem == this.$tab && !this.this$0.isFinishing() && !this.this$0.isDestroyed()) {
            AddonsBrowseActivity.bindPreviewFromDetail(this.$tab, this.this$0, this.$detail);
        }
        return N0.n_2.a;
    }
}
