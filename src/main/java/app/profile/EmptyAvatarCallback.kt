/*
 * A no-op callback, usable wherever a () -> Unit handler is required.
 */
package app.profile

val EmptyAvatarCallback: () -> Unit = {}
