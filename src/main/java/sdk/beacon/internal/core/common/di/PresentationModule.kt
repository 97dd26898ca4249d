package sdk.beacon.internal.core.common.di

import com.melvinia.beacon.internal.presentation.common.AvatarColors
import com.melvinia.beacon.internal.presentation.common.StringResolver
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val presentationModule = module {
    single { StringResolver(androidContext()) }
    single { AvatarColors(androidContext()) }
}
