/*
 * Keeps the application context and builds each store lazily, on first read of its value. The
 * database comes from an AppDatabaseGetter, and each other store comes from an IndexedFactory
 * given this container and that store's own index.
 */
package app

import android.content.Context
import tv.mitalin.iptv.data.AppDatabaseGetter
import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.ChannelStateStore
import tv.mitalin.iptv.data.IndexedFactory
import tv.mitalin.iptv.data.ParentalPinStore
import tv.mitalin.iptv.data.PlaybackSettingsStore
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.db.AppDatabase

/** The stores the live-TV channel loader reads, each opened on first use. */
class AppContainer(context: Context) {
    /**
     * Keeps the application context, not the context passed in.
     */
    val appContext: Context = context.applicationContext
    val context: Context get() = appContext

    val database: Lazy<AppDatabase> = lazy(AppDatabaseGetter(this))
    /**
     * The cast throws ClassCastException if the factory's result for this index is a different
     * type.
     */
    val channelCache: Lazy<ChannelCache> = lazy { IndexedFactory(this, 0)() as ChannelCache }
    val channelState: Lazy<ChannelStateStore> = lazy { IndexedFactory(this, 1)() as ChannelStateStore }
    val parentalControl2: Lazy<ParentalPinStore> = lazy { IndexedFactory(this, 2)() as ParentalPinStore }
    val playbackSettings: Lazy<PlaybackSettingsStore> = lazy { IndexedFactory(this, 3)() as PlaybackSettingsStore }
    val playlistSettings: Lazy<PlaylistSettingsStore> = lazy { IndexedFactory(this, 4)() as PlaylistSettingsStore }
}
