/*
 * Holds one static value, created at class load by passing every DebridProvider constant to a_2.v.
 */
package tv.mitalin.iptv.data;

import android.support.v4.media.session.a_2;

import U0.b_2;

import tv.mitalin.iptv.addon.DebridProvider;

public abstract class DebridProviders {
    public static final b_2 providers = a_2.v(DebridProvider.values());
}
