/*
 * A class that implements KoinAware gets its get and inject lookups from the container's Koin,
 * which BeaconInitProvider initializes when the app starts.
 */
package beacon.sdk.core.di.koin.component

import org.koin.core.Koin
import org.koin.core.KoinComponent
import sdk.beacon.internal.core.common.di.DependencyContainer

/**
 * Resolves from the SDK's own Koin, which DependencyContainer starts, never the host app's.
 */
interface KoinAware : KoinComponent {
    override fun getKoin(): Koin = DependencyContainer.instance.koin
}
