package app.addon.ui;

import tv.mitalin.iptv.addon.DebridProvider;

public abstract class DebridProviders {
    /**
     * Built once from DebridProvider.values() when the class loads.
     */
    public static final U0.b_2 debridProviders = android.support.v4.media.session.a_2.v(DebridProvider.values());
}
