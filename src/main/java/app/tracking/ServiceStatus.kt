package app.tracking

/**
 * The last stored status of one tracking service; at most one of the two is set.
 */
data class ServiceStatus(
    val lastError: String? = null,
    val lastSuccessMessage: String? = null,
)
