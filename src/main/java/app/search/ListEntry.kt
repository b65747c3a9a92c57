package app.search

/** One row of the search results list: a section or day header, a group, a channel, a programme or the further-ahead row. */
abstract class ListEntry
