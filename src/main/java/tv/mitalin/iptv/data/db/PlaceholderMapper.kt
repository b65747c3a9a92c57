package tv.mitalin.iptv.data.db

internal object PlaceholderMapper : Function1<String, CharSequence> {
    /**
     * Each item becomes one bind placeholder, e.g. three ids give ?,?,? when comma-joined.
     */
    override fun invoke(it: String): CharSequence {
        return "?"
    }
}
