package app.remote

/**
 * Whether a phone and this TV may share profile changes: both must be signed in to the same
 * account with web sync on. Every state but READY refuses with its error code and message.
 */
enum class AccountSyncState(val ready: Boolean, val errorCode: String, val message: String) {
    NOT_SIGNED_IN(false, "NOT_SIGNED_IN", "Sign in to the same account on the phone and the TV to switch profiles."),
    ACCOUNT_MISMATCH(false, "ACCOUNT_MISMATCH", "The phone and the TV are signed in to different accounts."),
    SYNC_DISABLED_SENDER(false, "SYNC_DISABLED_SENDER", "Web sync is turned off on the phone."),
    SYNC_DISABLED_TV(false, "SYNC_DISABLED_TV", "Web sync is turned off on the TV."),
    READY(true, "", ""),
}
