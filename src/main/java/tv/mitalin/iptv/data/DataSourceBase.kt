package tv.mitalin.iptv.data

/** A search result from a playlist source: a portal item or an Xtream series. */
abstract class DataSourceBase {
    abstract val title: String
    abstract val posterUrl: String?
    abstract val sourceLabel: String
}
