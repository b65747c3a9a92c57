package app.remoteconfig

/** Outcome of one [RemoteDocument.fetch]: only [UPDATED] wrote a new cached document. */
enum class LocalConfigStore {
    UPDATED,
    NOT_MODIFIED,
    SKIPPED,
    FAILED,
}
