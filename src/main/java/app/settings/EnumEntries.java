package app.settings;

import android.support.v4.media.session.a_2;
import app.enums.EnumEntriesList;
import tv.mitalin.iptv.addon.DebridProvider;
import app.ui.ChannelKind;
import app.ui.DesignStyleChoice;
import app.ui.LogoBackgroundChoice;

/**
 * Entry lists for four enums, each built once when this class is initialised.
 */
public abstract class EnumEntries {
    public static final EnumEntriesList logoBackgroundEntries =
            a_2.v(LogoBackgroundChoice.values());

    public static final EnumEntriesList channelKindEntries =
            a_2.v(ChannelKind.values());

    public static final EnumEntriesList designStyleEntries =
            a_2.v(DesignStyleChoice.values());

    public static final EnumEntriesList debridProviderEntries =
            a_2.v(DebridProvider.values());
}
