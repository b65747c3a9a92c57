/*
 * Groups a profile's Trakt, Simkl and MDBList settings, each defaulting to its own no-argument
 * config.
 */
package app.tracking

data class ProfileIntegrationsConfig(
    val trakt: TraktIntegrationConfig = TraktIntegrationConfig(),
    val simkl: SimklIntegrationConfig = SimklIntegrationConfig(),
    val mdblist: MdbListIntegrationConfig = MdbListIntegrationConfig(),
)
