package tv.mitalin.iptv.data

object XtreamClient {
    /**
     * Carries a message only; no cause is attached.
     */
    class XtreamException(message: String) : Exception(message)
}
