/*
 * Immutable value pairing a group id with a name; equality compares both.
 */
package app.settings

data class StartupGroup(val id: String, val name: String)
