/*
 * Fetches the config from the network on every load, stores it, and reads it back with overrides
 * applied. The enabled flags then pick the HomeConfig variant, and each variant makes only the
 * network calls it needs.
 */
package beacon.sdk.core.impl.domain.home

import app.data.api.BeaconApi
import beacon.sdk.core.impl.ui.model.HomeConfig
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.SDKInitException
import com.melvinia.beacon.internal.core.api.CoreApiClient
import com.melvinia.beacon.internal.data.remote.ApiClient
import com.melvinia.beacon.internal.presentation.common.StringResolver

/**
 * Fetches and stores the beacon's config, then builds the home screen from it: its agents when messaging is on, the suggested
 * articles when docs are on. A beacon with neither cannot show a home screen.
 */
internal class HomeInitUseCase(
    private val datastore: BeaconDatastore,
    private val apiClient: ApiClient,
    private val beaconApi: BeaconApi,
    private val coreApiClient: CoreApiClient,
    private val stringResolver: StringResolver
) {
    @Suppress("UNUSED_PARAMETER")
    suspend fun load(conversationId: String): HomeConfig {
        datastore.config = apiClient.config()
        // Reads the config back from the datastore rather than using the fetched value, so the
        // overrides apply to the flags below.
        val config = datastore.configWithOverrides
        val title = config.companyName
        val subtitle = stringResolver.defaultSubtitle()
        return when {
            // With both features enabled, the agents and the suggestions are fetched one after the
            // other, and a failure of either fails the whole load.
            config.docsEnabled && config.messagingEnabled -> HomeConfig.Full(
                title, subtitle, beaconApi.fetchAgents(), coreApiClient.getSuggestions(), config.display.focusMode
            )
            config.docsEnabled -> HomeConfig.Articles(coreApiClient.getSuggestions())
            config.messagingEnabled -> HomeConfig.Agents(title, subtitle, beaconApi.fetchAgents())
            else -> throw SDKInitException("Beacon ${datastore.beaconId} has neither docs nor messaging enabled")
        }
    }
}
