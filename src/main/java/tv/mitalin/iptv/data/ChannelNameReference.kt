/*
 * Exposes a reflective reference to the Channel name property as one shared constant.
 */
package tv.mitalin.iptv.data

import kotlin.reflect.KProperty1
import tv.mitalin.iptv.data.model.Channel

internal object ChannelNameReference {
    val nameProperty: KProperty1<Channel, String> = Channel::name
}
