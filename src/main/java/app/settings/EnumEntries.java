/*
 * Exposes the constants of four enums as static Kotlin EnumEntries lists, built once when the
 * class is initialised, so callers can iterate or index them without calling values() again.
 */
package app.settings;

import kotlin.enums.EnumEntriesKt;
import tv.mitalin.iptv.addon.DebridProvider;
import app.ui.DesignStyleChoice;
import app.ui.LogoBackgroundChoice;
import app.ui.ThemeChoice;

public abstract class EnumEntries {
    /**
     * Each list wraps the array returned by values(), so entries keep declaration order.
     */
    public static final kotlin.enums.EnumEntries<LogoBackgroundChoice> logoBackgroundEntries =
            EnumEntriesKt.enumEntries(LogoBackgroundChoice.values());

    public static final kotlin.enums.EnumEntries<ThemeChoice> themeEntries =
            EnumEntriesKt.enumEntries(ThemeChoice.values());

    public static final kotlin.enums.EnumEntries<DesignStyleChoice> designStyleEntries =
            EnumEntriesKt.enumEntries(DesignStyleChoice.values());

    public static final kotlin.enums.EnumEntries<DebridProvider> debridProviderEntries =
            EnumEntriesKt.enumEntries(DebridProvider.values());
}
