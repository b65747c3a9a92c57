package app.search

/** One row of the recent-searches list: a recent query, a playlist header, a group, a channel or a programme. */
abstract class SearchRow
