/*
 * Saved state for a suspended fetchMissingPosters call on the browse activity, resumed when the
 * awaited result arrives; the result, label bits and channel and group lists are kept across the
 * suspension.
 */
package app.addon.ui;

import j$.util.concurrent.ConcurrentHashMap;

import java.util.List;

import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity;

public final class AddonsLoadContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public final AddonsBrowseActivity this$0;

    public AddonsLoadContinuation(AddonsBrowseActivity addonsBrowseActivity, kotlin.coroutines.Continuation continuation) {
        super(continuation);
        this.this$0 = addonsBrowseActivity;
    }

    public Object result;
    public int stateBits;
    public List channels;
    public List groups;

    @Override
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        // Setting the sign bit marks the label as a resumption, which suspend functions check to
        // tell a resume from a first call.
        this.stateBits |= Integer.MIN_VALUE;
        ConcurrentHashMap concurrentHashMap = AddonsBrowseActivity.rowCacheByProfile;
        return this.this$0.fetchMissingPosters(null, 0, this);
    }
}
