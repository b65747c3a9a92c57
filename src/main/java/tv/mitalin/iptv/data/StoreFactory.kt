/*
 * Builds a new AddonStore when ownerKind is 0 and a ParentalControl for any other value, both from
 * the owner's context.
 */
package tv.mitalin.iptv.data

import tv.mitalin.iptv.addon.AddonStore

class StoreFactory(
    private val owner: PlaybackOriginStore,
    private val ownerKind: Int
) : () -> Any {
    override fun invoke(): Any = when (ownerKind) {
        0 -> AddonStore(owner.context)
        else -> ParentalControl(owner.context)
    }
}
