/*
 * Search row that wraps a single channel group.
 */
package app.search

data class GroupRow(val group: ChannelGroup) : SearchRow()
