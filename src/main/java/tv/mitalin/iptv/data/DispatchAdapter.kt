/*
 * Acts as an OkHttp EventListener.Factory that hands listener creation for every new call to the
 * owning AccountApiClient.
 */
package tv.mitalin.iptv.data

class DispatchAdapter(
    private val owner: AccountApiClient,
    private val branch: Int,
) : okhttp3.EventListener.Factory {
    /**
     * Both branch values forward the call to owner.eventListenerFor.
     */
    override fun create(call: okhttp3.Call): okhttp3.EventListener {
        return when (branch) {
            0 -> owner.eventListenerFor(call)
            else -> owner.eventListenerFor(call)
        }
    }
}
