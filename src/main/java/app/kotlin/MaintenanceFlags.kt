package app.kotlin

/** Switches that hold the guide's background maintenance back. */
object MaintenanceFlags {
    /** While set, the maintenance workers finish at once without touching the database. */
    @Volatile
    @JvmStatic
    var paused: Boolean = false
}
