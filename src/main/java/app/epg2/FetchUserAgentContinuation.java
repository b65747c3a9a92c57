/*
 * Coroutine body that reads the user agent configured for a channel's playlist. It builds a
 * PlaylistSettingsStore on the activity, fetches the settings for the channel's playlist id and
 * returns their user agent string, which invoke passes back as the coroutine's value. The body has
 * no suspension point of its own, so the read happens on whatever dispatcher runs the coroutine.
 */
package app.epg2;

import tv.mitalin.iptv.data.PlaylistSettingsStore;
import tv.mitalin.iptv.data.model.Channel;
import tv.mitalin.iptv.ui.epg.EpgGuideActivity;

public final class FetchUserAgentContinuation extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final EpgGuideActivity activity;
    public final Channel channel;


    public FetchUserAgentContinuation(EpgGuideActivity activity, Channel channel, kotlin.coroutines.Continuation completion) {
        super(2, completion);
        this.activity = activity;
        this.channel = channel;
    }



    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation completion) {
        return new FetchUserAgentContinuation(this.activity, this.channel, completion);
    }
    @Override
    public final Object invoke(Object p1, Object p2) {
        Object result = ((FetchUserAgentContinuation) create((kotlinx.coroutines.CoroutineScope) p1, (kotlin.coroutines.Continuation) p2)).invokeSuspend(kotlin.Unit.INSTANCE);
        return result;
    }
    @Override
    public final Object invokeSuspend(Object result) {
        kotlin.coroutines.intrinsics.CoroutineSingletons cs = kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed resume result is rethrown before any settings are read.
        kotlin.ResultKt.throwOnFailure(result);
        // A new store is made on each run rather than shared between runs.
        PlaylistSettingsStore settingsStore = new PlaylistSettingsStore(this.activity);
        String userAgent = settingsStore.getSettings(this.channel.getPlaylistId()).getUserAgent();
        return userAgent;
    }


}
