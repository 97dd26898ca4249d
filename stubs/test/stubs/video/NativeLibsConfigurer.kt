/*
 * Robolectric set-up for OpenCV and FFTW (bytedeco): a JNI library binds to the first class loader that loads it,
 * and each Robolectric sandbox has its own, so these packages are left to the JVM's class loader in every sandbox.
 * Robolectric finds this class through META-INF/services/org.robolectric.config.AndroidConfigurer.
 */
package stubs.video

import org.robolectric.config.AndroidConfigurer
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.internal.bytecode.Interceptors
import org.robolectric.internal.bytecode.ShadowProviders

/**
 * Applies Robolectric's usual Android setup, then also keeps org.bytedeco and org.opencv classes
 * out of sandbox acquisition.
 */
class NativeLibsConfigurer(shadowProviders: ShadowProviders) : AndroidConfigurer(shadowProviders) {
    override fun configure(builder: InstrumentationConfiguration.Builder, interceptors: Interceptors) {
        super.configure(builder, interceptors)
        builder.doNotAcquirePackage("org.bytedeco.").doNotAcquirePackage("org.opencv.")
    }
}
