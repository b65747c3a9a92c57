/*
 * Wraps a term in double quotes followed by *, giving an FTS phrase-prefix query; for example,
 * news becomes "news"*.
 */
package tv.mitalin.iptv.data.db

internal object FtsPhrasePrefixMapper : Function1<String, CharSequence> {
    override fun invoke(term: String): CharSequence {
        return "\"$term\"*"
    }
}
