package app.epg2;

import java.util.List;

import tv.mitalin.iptv.data.IptvSettings;

/**
 * Resolves logo folders for the given channels using the dialog's activity.
 */
public final class ProcessChannelsContinuation extends T0.i_2 implements a1.p_2 {
    public final EpgGuideDialog repo;
    public final List channels;

    public ProcessChannelsContinuation(EpgGuideDialog repo, List channels, R0.d_2 completion) {
        super(2, completion);
        this.repo = repo;
        this.channels = channels;
    }

    @Override
    public final R0.d_2 create(Object obj, R0.d_2 completion) {
        // create reuses repo and channels, so a rerun resolves the same channel list.
        return new ProcessChannelsContinuation(this.repo, this.channels, completion);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        Object result = ((ProcessChannelsContinuation) this.create((j1.B_2) p1, (R0.d_2) p2)).invokeSuspend(N0.n_2.a);
        return result;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        S0.a_2 cs = S0.a_2.COROUTINE_SUSPENDED;
        B1.m_2.Q(result);
        List logoFolders = IptvSettings.resolveLogoFolders(this.repo.activity, this.channels);
        return logoFolders;
    }
}
