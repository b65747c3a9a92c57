/*
 * Exposes all DebridProvider constants as a Kotlin EnumEntries list, built once when the class
 * loads.
 */
package app.addon.ui;

import tv.mitalin.iptv.addon.DebridProvider;

public abstract class DebridProviders {
    public static final kotlin.enums.EnumEntries<DebridProvider> debridProviders = kotlin.enums.EnumEntriesKt.enumEntries(DebridProvider.values());
}
