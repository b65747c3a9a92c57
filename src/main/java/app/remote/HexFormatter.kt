package app.remote

/** Formats a random byte as two lowercase hex digits. */
internal val hexFormatter: (Byte) -> CharSequence = { byte -> "%02x".format(byte) }

/** Formats a digest byte as two lowercase hex digits. */
internal val digestHexFormatter: (Byte) -> CharSequence = { byte -> "%02x".format(byte) }
