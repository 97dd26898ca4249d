/*
 * Keeps one Koin application for the SDK. It is built once from the given modules on the first
 * initialize and is read through koin afterwards. LazyInjector defers each lookup until its value
 * is first used.
 */
package sdk.beacon.internal.core.common.di

import android.content.Context
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.KoinApplication
import org.koin.core.module.Module
import org.koin.dsl.koinApplication

/**
 * Holds the SDK's own Koin, kept apart from any Koin the host app starts.
 */
class DependencyContainer {

    private var application: KoinApplication? = null

    /** The modules of every SDK part. */
    val defaultConfiguration: List<Module>
        get() = listOf(presentationModule, chatModule, messagingModule)

    /**
     * Throws IllegalStateException until initialize has run.
     */
    val koin: Koin
        get() = checkNotNull(application) { "Beacon SDK not initialized" }.koin

    /** Later calls keep the Koin of the first one. */
    @Synchronized
    fun initialize(context: Context, modules: List<Module>) {
        if (application != null) return
        application = koinApplication {
            // Only the application context is kept, whatever context the caller passed.
            androidContext(context.applicationContext)
            modules(modules)
        }
    }

    companion object {
        @JvmField
        val instance = DependencyContainer()
    }
}

/**
 * Resolves from DependencyContainer.instance on the first read of the Lazy. It can be created
 * before initialize, but it must be read after.
 */
object LazyInjector {
    @JvmStatic
    fun <T : Any> inject(clazz: Class<T>): Lazy<T> = lazy { DependencyContainer.instance.koin.get<T>(clazz.kotlin, null, null) }
}
