/*
 * One cached font: its key, display name and file bytes.
 */
package app.subtitle

data class Font(val id:String,  val name: String, val bytes:ByteArray)
