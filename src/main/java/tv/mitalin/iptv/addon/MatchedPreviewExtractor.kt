/*
 * Reduces a pair to its preview and discards the paired value.
 */
package tv.mitalin.iptv.addon

private object MatchedPreviewExtractor : (Pair<MetaPreview, Any>) -> MetaPreview {
    override fun invoke(p1: Pair<MetaPreview, Any>): MetaPreview = p1.first
}
