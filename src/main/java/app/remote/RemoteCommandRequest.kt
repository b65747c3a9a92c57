/*
 * Holds one remote command's action name with int, long and float values.
 */
package app.remote

data class RemoteCommandRequest(
    val action: String,
    val valueInt: Int,
    val valueLong: Long,
    val valueFloat: Float
)
