/*
 * Returns a store for the owner's context chosen by variant. 0 comes from
 * ChannelCache.getInstance, 1 to 3 are newly constructed on each call, and any other value gives a
 * PlaylistSettingsStore.
 */
package tv.mitalin.iptv.data

import app.AppContainer
import kotlin.jvm.internal.Lambda

/** Builds one of the container's context-backed stores, picked by [variant]. */
class IndexedFactory(@JvmField val owner: AppContainer, @JvmField val variant: Int) :
    Lambda<Any>(0), Function0<Any> {
    override fun invoke(): Any = when (variant) {
        0 -> ChannelCache.getInstance(owner.context)
        1 -> ChannelStateStore(owner.context)
        2 -> ParentalPinStore(owner.context)
        3 -> PlaybackSettingsStore(owner.context)
        else -> PlaylistSettingsStore(owner.context)
    }
}
