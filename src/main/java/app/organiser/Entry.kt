/*
 * Pairs an id with a name as a value type whose equality and copy use both fields.
 */
package app.organiser

data class Entry(val id: String, val name: String)
