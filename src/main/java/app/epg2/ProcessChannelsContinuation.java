/*
 * Coroutine body that resolves logo folders for a list of channels. It calls
 * IptvSettings.resolveLogoFolders with the dialog's activity and the channels, and returns the
 * resulting map as the coroutine's value. create copies the dialog and the channel list into a new
 * instance, and invoke runs that new instance rather than this one.
 */
package app.epg2;

import java.util.List;

import tv.mitalin.iptv.data.IptvSettings;

public final class ProcessChannelsContinuation extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final EpgGuideDialog repo;
    public final List channels;

    public ProcessChannelsContinuation(EpgGuideDialog repo, List channels, kotlin.coroutines.Continuation completion) {
        super(2, completion);
        this.repo = repo;
        this.channels = channels;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation completion) {
        return new ProcessChannelsContinuation(this.repo, this.channels, completion);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        Object result = ((ProcessChannelsContinuation) this.create((kotlinx.coroutines.CoroutineScope) p1, (kotlin.coroutines.Continuation) p2)).invokeSuspend(kotlin.Unit.INSTANCE);
        return result;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        kotlin.coroutines.intrinsics.CoroutineSingletons cs = kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed resume result is rethrown before the activity is touched.
        kotlin.ResultKt.throwOnFailure(result);
        java.util.Map logoFolders = IptvSettings.resolveLogoFolders(this.repo.getActivity(), this.channels);
        return logoFolders;
    }
}
