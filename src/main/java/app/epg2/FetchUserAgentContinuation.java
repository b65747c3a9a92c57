package app.epg2;

import tv.mitalin.iptv.data.PlaylistSettingsStore;
import tv.mitalin.iptv.data.model.Channel;
import tv.mitalin.iptv.ui.epg.EpgGuideActivity;

/**
 * Looks up the user agent configured for the channel's playlist.
 */
public final class FetchUserAgentContinuation extends T0.i_2 implements a1.p_2 {
    public final EpgGuideActivity activity;
    public final Channel channel;


    public FetchUserAgentContinuation(EpgGuideActivity activity, Channel channel, R0.d_2 completion) {
        super(2, completion);
        this.activity = activity;
        this.channel = channel;
    }



    @Override
    public final R0.d_2 create(Object obj, R0.d_2 completion) {
        // create copies activity and channel, so each run reads the settings anew.
        return new FetchUserAgentContinuation(this.activity, this.channel, completion);
    }
    @Override
    public final Object invoke(Object p1, Object p2) {
        Object result = ((FetchUserAgentContinuation) create((j1.B_2) p1, (R0.d_2) p2)).invokeSuspend(N0.n_2.a);
        return result;
    }
    @Override
    public final Object invokeSuspend(Object result) {
        S0.a_2 cs = S0.a_2.COROUTINE_SUSPENDED;
        B1.m_2.Q(result);
        // A fresh store per run; settings are selected by the channel's playlist id.
        PlaylistSettingsStore settingsStore = new PlaylistSettingsStore(this.activity);
        String userAgent = settingsStore.getSettings(this.channel.getPlaylistId()).getUserAgent();
        return userAgent;
    }


}
